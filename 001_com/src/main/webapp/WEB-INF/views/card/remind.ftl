<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>设置提醒</title>
</head>
<body>
<h1>设置提醒</h1>
<form method="post" action="/h5/contacts/createTask"><p><input type="hidden" name="contactsId" value="${contactsId!}">任务 <input name="task"> 截至时间 <input type="date" name="taskTime"> <button>创建提醒</button></p></form>
<p><a href="/card/toCardInfo?contactsId=${contactsId!}">返回名片</a></p>
</body>
</html>
