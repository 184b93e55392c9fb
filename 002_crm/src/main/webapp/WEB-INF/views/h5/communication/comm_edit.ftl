<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>编辑拜访报告</title>
</head>
<body>
<h1>编辑拜访报告</h1>
<#if comm??>
<form method="post" action="/h5/communication/update">
<input type="hidden" name="id" value="${comm.id}">
<p>标题 <input name="theme" value="${comm.theme!}"></p>
<p>日期 <input name="commTime" value="${(comm.commTime?string("yyyy-MM-dd"))!}"></p>
<p>方式 <select name="commType"><#list ["电话", "邮件", "面谈", "其他"] as type><option<#if type == (comm.commType!"")> selected</#if>>${type}</option></#list></select></p>
<p>时间 <input name="startTime" value="${comm.startTime!}"> - <input name="endTime" value="${comm.endTime!}"></p>
<p>客户 <input name="customerName" value="${comm.customerName!}"><input type="hidden" name="customerId" value="${comm.customerId!}"></p>
<p>联系人：<#list contactses![] as contacts>${contacts.name!} </#list></p>
<p>联系人编号（逗号分隔） <input name="contactsId" value="${comm.contactsId!}"></p>
<p>内容 <textarea name="content">${comm.content!}</textarea></p>
<p>下一步 <input name="nextPlan" value="${comm.nextPlan!}"> 日期 <input name="nextPlanTime" value="${(comm.nextPlanTime?string("yyyy-MM-dd"))!}"></p>
<p>参与人 ${shareNames!}</p>
<p>参与人编号（分号分隔） <input name="shareIds" value="${shareIds!}"></p>
<p><button>保存</button><#if comm.isDraft!false> <button formaction="/h5/communication/add">发布</button></#if></p>
</form>
<#else>
<p>拜访报告不存在</p>
</#if>
</body>
</html>
