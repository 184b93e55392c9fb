<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>已绑定账号</title>
</head>
<body>
<h1>已绑定账号</h1>
<p>当前绑定：${user.companyName!}（${user.name!}）</p>
<p>账号下的团队：<#list userList![] as item>${item.companyName!} </#list></p>
<p><a href="/user/switchBind">更换团队</a></p>
<form method="post" action="/user/unbind"><p><button>解除绑定</button></p></form>
</body>
</html>
