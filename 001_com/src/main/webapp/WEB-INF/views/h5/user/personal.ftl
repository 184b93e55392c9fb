<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>个人资料</title>
</head>
<body>
<h1>个人资料</h1>
<form method="post" action="/h5/user/changeUserInfo"><p>姓名 <input name="name"> 邮箱 <input name="email"> <button>保存</button></p></form>
<p><a href="/h5/user/password">密码</a></p>
</body>
</html>
