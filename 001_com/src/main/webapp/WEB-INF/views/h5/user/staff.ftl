<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>同事</title>
</head>
<body>
<h1>同事</h1>
<form action="/h5/user/findByName"><p>姓名 <input name="searchKey"> <button>查找</button></p></form>
</body>
</html>
