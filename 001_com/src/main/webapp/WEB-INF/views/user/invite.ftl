<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>加入团队</title>
</head>
<body>
<h1>加入团队</h1>
<#if isVaild>
<p>${inviterUser.name!}邀请你加入【${inviterUser.companyName!}】<#if email??>（${email}）</#if></p>
<#else>
<p>${content!}</p>
</#if>
</body>
</html>
