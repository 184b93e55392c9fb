<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增拜访报告</title>
</head>
<body>
<h1>新增拜访报告</h1>
<form method="post" action="/h5/communication/add">
<p>标题 <input name="theme"></p>
<p>日期 <input name="commTime" placeholder="yyyy-MM-dd"></p>
<p>方式 <select name="commType"><option>电话</option><option>邮件</option><option>面谈</option><option>其他</option></select></p>
<p>时间 <input name="startTime" placeholder="HH:mm"> - <input name="endTime" placeholder="HH:mm"></p>
<#if customerFlag!false>
<p>客户 ${customerName!}<input type="hidden" name="customerId" value="${customerId!}"><input type="hidden" name="customerName" value="${customerName!}"></p>
<#else>
<p>客户 <input name="customerSearchKey"></p>
</#if>
<p>联系人编号（逗号分隔） <input name="contactsId"> 或联系人 <input name="contactsSearchKey"></p>
<p>内容 <textarea name="content"></textarea></p>
<p>下一步 <input name="nextPlan"> 日期 <input name="nextPlanTime" placeholder="yyyy-MM-dd"></p>
<p>参与人编号（分号分隔） <input name="shareIds"></p>
<p><button>提交</button> <button formaction="/h5/communication/addToDraft">存为草稿</button></p>
</form>
</body>
</html>
