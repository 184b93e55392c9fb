<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>拜访报告</title>
</head>
<body>
<h1>拜访报告：${obj.theme!}</h1>
<p>报告人：${obj.userName!}　客户：${obj.customerName!}　联系人：${obj.contactsName!}</p>
<p>拜访方式：${obj.commType!}　拜访时间：${(obj.commTime?string("yyyy-MM-dd HH:mm"))!}</p>
<p>内容：${obj.content!}</p>
<p>下一步：${obj.nextPlan!}（${(obj.nextPlanTime?string("yyyy-MM-dd HH:mm"))!}）</p>
<h2>评论</h2>
<#list commentList as comment>
<p>${comment.userName!}：${comment.content!}（${(comment.createTime?string("yyyy-MM-dd HH:mm"))!}）</p>
<#else>
<p>暂无评论</p>
</#list>
<form method="post" action="/push/addComment">
<input type="hidden" name="commId" value="${obj.id}">
<p>${curUser.name!} <textarea name="content"></textarea> <button>评论</button></p>
</form>
</body>
</html>
