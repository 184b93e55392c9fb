<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>报表</title>
</head>
<body>
<h1>报表</h1>
<p>模块：<a href="/report?moduleType=customer">客户</a> <a href="/report?moduleType=contacts">联系人</a> <a href="/report?moduleType=communication">拜访报告</a> <a href="/report?moduleType=summary">总结报告</a> <a href="/report?moduleType=opportunity">商机</a> <a href="/report?moduleType=service">售后</a></p>
<#if moduleType?has_content>
<p>当前：${moduleType} <a href="/report/getFilter?moduleType=${moduleType}">筛选条件</a> <a href="/report/exportExcel?reportFilter.moduleType=${moduleType}">导出Excel</a></p>
<p>报表数据以JSON提交到 /report/findReport：{"reportFilter":{"moduleType":"${moduleType}"}}</p>
</#if>
<h2>群发短信</h2>
<p><a href="/report/getSmsUseCount">今天还可以发送的条数</a></p>
<form method="post" action="/report/sendSms"><p>手机号 <input name="mobiles"> <input name="mobiles"> 内容 <input name="content"> <button>发送</button></p></form>
</body>
</html>
