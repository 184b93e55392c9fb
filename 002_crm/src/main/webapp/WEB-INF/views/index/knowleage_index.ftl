<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>知识库</title>
</head>
<body>
<h1>知识库</h1>
<p><a href="/">首页</a>　当前栏目：${type!}　分类 ${categoryId}</p>
<ul>
<#list page.list as k>
<li><a href="/knowleage/detail/index/${categoryId}/${k.knowleageId}">${k.knowleageTitle}</a></li>
<#else>
<li>暂无文章</li>
</#list>
</ul>
<p>第 ${page.pageNo} / ${page.totalPage} 页　<#if (page.pageNo > 1)><a href="/knowleage/index/${categoryId}/${page.pageNo - 1}">上一页</a></#if> <#if (page.pageNo < page.totalPage)><a href="/knowleage/index/${categoryId}/${page.pageNo + 1}">下一页</a></#if></p>
</body>
</html>
