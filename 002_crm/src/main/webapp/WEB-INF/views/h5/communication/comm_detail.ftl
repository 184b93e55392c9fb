<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>拜访报告详情</title>
</head>
<body>
<h1>${comm.theme!}</h1>
<#if comm.isDraft!false><p>（草稿）</p></#if>
<p>客户：${comm.customerName!}</p>
<p>联系人：${comm.contactsName!}</p>
<p>方式：${comm.commType!}　日期：${(comm.commTime?string("yyyy-MM-dd"))!}　时间：${comm.startTime!}-${comm.endTime!}</p>
<p>报告人：${comm.userName!}</p>
<p>内容：${comm.content!}</p>
<p>下一步：${comm.nextPlan!} ${(comm.nextPlanTime?string("yyyy-MM-dd"))!}</p>
<p>参与人：<#list communicationShares![] as share>${share.userName!} <#else>无</#list></p>
<p>已审阅：${comm.reviewNames!}</p>
<#if reviewFlag!false>
<form method="post" action="/h5/communication/review"><input type="hidden" name="ids" value="${comm.id}"><button>审阅</button></form>
</#if>
<p><a href="/h5/communication/toEdit?communicationId=${comm.id}">编辑</a></p>
<form method="post" action="/h5/communication/delete"><input type="hidden" name="ids" value="${comm.id}"><button>删除</button></form>
<h2>评论</h2>
<#list comments![] as comment>
<p>${comment.userName!}：${comment.content!}（${(comment.createTime?string("yyyy-MM-dd HH:mm"))!}）
<form method="post" action="/h5/communication/deleteComment"><input type="hidden" name="commentId" value="${comment.id}"><button>删除评论</button></form></p>
<#else>
<p>暂无评论</p>
</#list>
<form method="post" action="/h5/communication/addComment">
<input type="hidden" name="commId" value="${comm.id}">
<p><textarea name="content"></textarea> <button>评论</button></p>
</form>
</body>
</html>
