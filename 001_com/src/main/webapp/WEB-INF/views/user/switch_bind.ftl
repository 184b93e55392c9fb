<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>更换团队</title>
</head>
<body>
<h1>更换团队</h1>
<p>当前：${user.companyName!}</p>
<#list userList![] as item>
<form method="post" action="/user/switchCompany"><p>${item.companyName!}（${item.name!}） <input type="hidden" name="userId" value="${item.userId}"> <button>更换</button></p></form>
</#list>
</body>
</html>
