<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<p>查看人：<#list userList![] as user>${user.name!} <#else>无</#list></p>
<form method="post" action="/notes/add">
<p>标题 <input name="title"></p>
<p>类型 <select name="type"><option value="DAY">日报</option><option value="WEEK">周报</option><option value="MONTH">月报</option></select></p>
<p>日期 <input name="startTime" placeholder="yyyy-MM-dd"> 至 <input name="endTime" placeholder="yyyy-MM-dd">（日报不填）</p>
<p>工作总结 <textarea name="summary"></textarea></p>
<p><button>提交</button> <button formaction="/notes/addToDraft">存为草稿</button></p>
</form>
</body>
</html>
