<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>搜索</title>
</head>
<body>
<h1>搜索</h1>
<form action="/search"><p><input name="key" value="${key!}"> <button>搜索</button></p></form>
<#if key?has_content>
<p><a href="/search/findModuleNum?key=${key?url}">各模块的数量</a></p>
<p><a href="/search/searchCustomer?key=${key?url}">客户</a> <a href="/search/searchContacts?key=${key?url}">联系人</a> <a href="/search/searchCommunication?key=${key?url}">拜访报告</a> <a href="/search/searchOpportunity?key=${key?url}">商机</a> <a href="/search/searchService?key=${key?url}">售后</a></p>
</#if>
</body>
</html>
