<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>编辑日志</title>
</head>
<body>
<h1>编辑日志</h1>
<form method="post" action="/notes/update">
<input type="hidden" name="id" value="${notes.id}">
<p>标题 <input name="title" value="${notes.title!}"></p>
<p>类型 <select name="type"><#list ["DAY", "WEEK", "MONTH"] as type><option<#if type == (notes.type!"")> selected</#if>>${type}</option></#list></select></p>
<p>日期 <input name="startTime" value="${(notes.startTime?string("yyyy-MM-dd"))!}"> 至 <input name="endTime" value="${(notes.endTime?string("yyyy-MM-dd"))!}"></p>
<p>工作总结 <textarea name="summary">${notes.summary!}</textarea></p>
<p><button>保存</button><#if notes.isDraft!false> <button formaction="/notes/add">发布</button></#if></p>
</form>
</body>
</html>
