<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>注册成功</title>
</head>
<body>
<h1>注册成功</h1>
<#if joined??><p>你已经是【${user.companyName!}】的成员。</p><#elseif user??><p>团队【${user.companyName!}】注册成功，${user.name!}是团队的管理员。</p></#if>
</body>
</html>
