<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>添加成员</title>
</head>
<body>
<h1>添加成员</h1>
<form method="post" action="/staff/add"><p>姓名 <input name="staffName"> 区号 <input name="code" value="86"> 手机号 <input name="staffMobile"> 邮箱 <input name="email"> <button>添加</button></p></form>
</body>
</html>
