<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>注册团队</title>
</head>
<body>
<h1>注册团队</h1>
<#if msg??><p>${msg}</p></#if>
<#if bindToReg??><p>该手机号还没有账号，请注册团队。</p></#if>
<#if created??><p>团队【${companyName!}】已由${adminUserName!}注册，请联系管理员邀请你加入。</p></#if>
<form method="post" action="/user/reg"><p>团队名称 <input name="companyName" value="${companyName!}"> 姓名 <input name="userName" value="${userName!}"> 邮箱 <input name="email"> <button>注册</button></p></form>
</body>
</html>
