<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>报表</title>
</head>
<body>
<h1>报表</h1>
<#list (reportMap!{}) as dataType, value>
<h2><a href="/report/info?type=${dataType}">${value[0]}</a></h2>
<table border="1">
<tr><th>成员</th><th>本周</th><th>本月</th><th>全部</th></tr>
<#list value[1] as row><tr><td>${row.userName!}</td><td>${row.weekNum}</td><td>${row.monthNum}</td><td>${row.sumNum}</td></tr></#list>
</table>
</#list>
</body>
</html>
