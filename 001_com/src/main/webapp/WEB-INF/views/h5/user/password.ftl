<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>密码</title>
</head>
<body>
<h1>密码</h1>
<#if hasPass>
<form method="post" action="/h5/user/changePassword"><p>原密码 <input type="password" name="oldPassword"> 新密码 <input type="password" name="newPassword"> 确认密码 <input type="password" name="checkPassword"> <button>修改密码</button></p></form>
<#else>
<form method="post" action="/h5/user/setPassword"><p>密码 <input type="password" name="password"> 确认密码 <input type="password" name="checkPassword"> <button>设置密码</button></p></form>
</#if>
</body>
</html>
