<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${notes.title!}</h1>
<#if notes.isDraft!false><p>（草稿）</p></#if>
<p>${notes.typeName!}　${notes.userName!}　${(notes.startTime?string("yyyy-MM-dd"))!} 至 ${(notes.endTime?string("yyyy-MM-dd"))!}</p>
<p>工作总结：${notes.summary!}</p>
<p><a href="/notes/toEdit?noteId=${notes.id}">编辑</a></p>
<h2>评论</h2>
<#if haveComment!false>
<#list commentList as comment>
<p>${comment.userName!}：${comment.content!}（${(comment.createTime?string("yyyy-MM-dd HH:mm"))!}）
<form method="post" action="/notes/deleteComment"><input type="hidden" name="commentId" value="${comment.id}"><button>删除评论</button></form></p>
</#list>
<#else>
<p>暂无评论</p>
</#if>
<form method="post" action="/notes/addComment">
<input type="hidden" name="noteId" value="${notes.id}">
<p><textarea name="content"></textarea> <button>评论</button></p>
</form>
</body>
</html>
