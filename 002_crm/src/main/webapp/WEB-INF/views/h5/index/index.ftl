<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>客户管理系统</title>
</head>
<body>
<h1>客户管理系统</h1>
<p><a href="/h5/login">登录</a></p>
</body>
</html>
