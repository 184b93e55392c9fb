<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>知识库管理</title>
</head>
<body>
<h1>知识库管理</h1>
<p><a href="/knowleage/add">添加知识</a></p>
<form action="/knowleage/find">
<p>标题 <input name="knowleageTitle"> 状态 <select name="isRelease"><option value="">全部</option><option value="1">已发布</option><option value="0">未发布</option></select>
第 <input name="pageNo" value="1" size="3"> 页 <button>查询</button></p>
</form>
<form action="/knowleage/edit">
<p>知识编号 <input name="knowleageId"> <button>修改</button> <button formaction="/knowleage/delete">删除</button></p>
</form>
<form action="/knowleage/find_tag">
<p>标签 <input name="tagRefName"> <button>查找标签</button></p>
</form>
</body>
</html>
