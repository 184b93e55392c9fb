<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>欢迎使用</title>
</head>
<body>
<h1>欢迎使用</h1>
<p><a href="/user/verifyMobile">注册新团队</a></p>
<p><a href="/user/toBind">绑定已有账号</a></p>
</body>
</html>
