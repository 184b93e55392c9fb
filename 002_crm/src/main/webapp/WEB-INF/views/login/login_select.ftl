<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择团队</title>
</head>
<body>
<h1>选择团队</h1>
<#if lastLoginUser??><p>上次登录：${lastLoginUser.companyName!}</p></#if>
<#list userList![] as user>
<form method="post" action="/login/chooseCompany"><p>${user.companyName!}（${user.name!}） <input type="hidden" name="userId" value="${user.userId}"> <button>进入</button></p></form>
</#list>
</body>
</html>
