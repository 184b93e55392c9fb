<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>后台登录</title>
</head>
<body>
<h1>后台登录</h1>
<p>登录：POST /login/doLogin（JSON：type, content），成功后进入 <a href="/manage">管理员</a></p>
<form method="post" action="/login/doLogin"><p>账号 <input name="userName"> 密码 <input type="password" name="password"> <button>登录</button></p></form>
</body>
</html>
