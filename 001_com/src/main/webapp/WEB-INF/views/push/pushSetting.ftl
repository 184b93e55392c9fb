<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>推送设置</title>
</head>
<body>
<h1>推送设置</h1>
<#list settingList as setting>
<form method="post" action="/push/updateSetting"><p>
<input type="hidden" name="pushTypeId" value="${setting.pushTypeId}"><input type="hidden" name="id" value="${setting.id!}"><input type="hidden" name="typeName" value="${setting.typeName!}">
${setting.typeName!}推送 <select name="open"><option value="Y"<#if setting.isPush!true> selected</#if>>开启</option><option value="N"<#if !(setting.isPush!true)> selected</#if>>关闭</option></select> <button>保存</button>
</p></form>
</#list>
</body>
</html>
