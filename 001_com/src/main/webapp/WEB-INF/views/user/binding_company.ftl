<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择要绑定的团队</title>
</head>
<body>
<h1>选择要绑定的团队</h1>
<#list buserList![] as item>
<form method="post" action="/user/bind"><p>${item.companyName!}（${item.name!}） <input type="hidden" name="userId" value="${item.userId}"> <button>绑定</button></p></form>
</#list>
</body>
</html>
