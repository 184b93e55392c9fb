<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>微信登录</title>
</head>
<body>
<h1>微信登录</h1>
<p>${message!}</p>
<p><a href="/wechat/login">重新扫码登录</a> <a href="/login">手机号登录</a></p>
</body>
</html>
