<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>报表</title>
</head>
<body>
<h1>报表：<#if (sumList![])?has_content>${sumList[0].dataTypeName!}<#else>${dataType!}</#if></h1>
<#macro table title rows>
<h2>${title}</h2>
<table border="1">
<tr><th>成员</th><th>数量</th></tr>
<#list rows as row><tr><td>${row.userName!}</td><td>${row.num}</td></tr><#else><tr><td colspan="2">暂无数据</td></tr></#list>
</table>
</#macro>
<@table "本周新增" weekList![] />
<@table "本月新增" monthList![] />
<@table "全部" sumList![] />
</body>
</html>
