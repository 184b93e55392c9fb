<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>团队成员</title>
</head>
<body>
<h1>团队成员</h1>
<p>${user.companyName!}<#if dept_admin??>（${dept_admin}）</#if> <a href="/staff/showAdd">添加成员</a></p>
<#if myUser??><h2>我管理的成员</h2>
<ul>
<#list myUser![] as item>
<li>${item.name!} ${item.mobile!} ${(item.status == 2)?string("启用", "禁用")}<#if item.userId != user.userId> <a href="/staff/updateStatus?userId=${item.userId}&status=${(item.status == 2)?string("1", "2")}">${(item.status == 2)?string("禁用", "启用")}</a></#if></li>
</#list>
</ul></#if>
<#if teamUser??><h2>团队成员</h2>
<ul>
<#list teamUser as item><li>${item.name!} ${item.mobile!}</li></#list>
</ul></#if>
</body>
</html>
