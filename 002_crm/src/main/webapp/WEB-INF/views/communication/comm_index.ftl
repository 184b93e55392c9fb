<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>拜访报告</title>
</head>
<body>
<h1>拜访报告</h1>
<#if haveReviewRight><p>你可以审阅团队成员的拜访报告。</p></#if>
<p><a href="/communication/findCommType">拜访方式</a> <a href="/communication/getDraft">草稿</a> <a href="/communication/findMailLog">最近的收件人</a></p>
<form method="post" action="/communication/add">
<p>标题 <input name="theme"> 日期 <input name="commTime" placeholder="yyyy-MM-dd"> 方式 <input name="commType"> 时间 <input name="startTime" placeholder="HH:mm"> - <input name="endTime" placeholder="HH:mm"></p>
<p>客户 <input name="customerSearchKey"> 联系人编号（逗号分隔） <input name="contactsId"> 参与人编号（分号分隔） <input name="shareIds"></p>
<p>内容 <textarea name="content"></textarea> 下一步 <input name="nextPlan"> 下一步时间 <input name="nextPlanTime" placeholder="yyyy-MM-dd"></p>
<p><button>提交</button> <button formaction="/communication/addToDraft">存为草稿</button></p>
</form>
<form action="/communication/findByDate"><p>按日期查看（不超过7天） <input name="startDate" placeholder="yyyy-MM-dd"> - <input name="endDate" placeholder="yyyy-MM-dd"> <button>查看</button></p></form>
<form action="/communication/get"><p>报告编号 <input name="communicationId"> <button>查看</button></p></form>
</body>
</html>
