<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>拜访报告列表</title>
</head>
<body>
<h1>拜访报告列表</h1>
<p><a href="/h5/communication/toAdd">新增拜访报告</a></p>
<#if condition??>
<p>页签：<#list (condition.tabs)!{} as key, name>${name}（${key}） </#list></p>
<p>拜访方式：<#list (condition.types)![] as type>${type} </#list></p>
</#if>
<table border="1">
<tr><th>主题</th><th>客户</th><th>方式</th><th>日期</th><th>时间</th><th>报告人</th></tr>
<#list (commPage.list)![] as comm>
<tr>
<td><a href="/h5/communication/detail?communicationId=${comm.id}">${comm.theme!}</a></td>
<td>${comm.customerName!}</td>
<td>${comm.commType!}</td>
<td>${(comm.commTime?string("yyyy-MM-dd"))!}</td>
<td>${comm.startTime!}-${comm.endTime!}</td>
<td>${comm.userName!}</td>
</tr>
<#else>
<tr><td colspan="6">暂无拜访报告</td></tr>
</#list>
</table>
<p>共 ${(commPage.totalCount)!0} 条</p>
</body>
</html>
