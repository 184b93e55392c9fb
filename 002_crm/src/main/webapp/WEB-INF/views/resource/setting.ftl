<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源偏好</title>
</head>
<body>
<h1>资源偏好</h1>
<form method="post" action="/resource/setting/update">
<p>行业：<#list industryTypes as item><label><input type="checkbox" name="industryType" value="${item}"<#if industryTypeNows?seq_contains(item)> checked</#if>>${item}</label> </#list></p>
<p>省份：<#list provinces as item><label><input type="checkbox" name="province" value="${item}"<#if provinceNows?seq_contains(item)> checked</#if>>${item}</label> </#list></p>
<p><button>保存</button></p>
</form>
</body>
</html>
