<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>客户推送</title>
</head>
<body>
<h1>客户推送</h1>
<form action="/push/find" method="get">
	<p>输入来源 <input type="text" name="createType"></p>
	<p>创建时间 <input type="date" name="startTime"> 至 <input type="date" name="endTime"></p>
	<p>推送时间 <input type="date" name="pushStartTime"> 至 <input type="date" name="pushEndTime"></p>
	<p>所属用户 <input type="text" name="chargeUserName"></p>
	<p>用户团队 <input type="text" name="companyName"></p>
	<p>推送状态 <select name="pushStatus"><option value="">全部</option><option value="1">已推送</option><option value="0">未推送</option></select></p>
	<p>页码 <input type="number" name="pageNo" value="1"> 每页 <input type="number" name="pageSize" value="20"></p>
	<p><button type="submit">查询</button> <button type="submit" formaction="/push/exportExcel">导出Excel</button></p>
</form>

<h2>抓取和推荐</h2>
<form action="/crawle/start" method="get"><p>客户编号 <input type="text" name="customerId"> <button type="submit">抓取同类公司</button></p></form>
<form action="/crawle/recommend" method="get"><p>客户编号 <input type="text" name="customerId"> <button type="submit">推荐给负责人</button></p></form>
<form action="/push/findLikeResult" method="get"><p>推送或客户编号 <input type="text" name="id"> <button type="submit">同类公司</button></p></form>
<form action="/push/pushSelected" method="get"><p>抓取结果编号 <input type="text" name="resultId"> <button type="submit">推送该公司</button></p></form>

<h2>人工推送</h2>
<form action="/push/pushCustomer" method="post">
	<p>客户编号 <input type="text" name="forCustomerId"> 抓取结果编号 <input type="text" name="resultId"></p>
	<p>公司名称 <input type="text" name="customerName"> 联系人 <input type="text" name="contactsName"> 电话 <input type="text" name="phone"></p>
	<p>地址 <input type="text" name="address"> 行业 <input type="text" name="industry"></p>
	<p><button type="submit">推送</button></p>
</form>

<p>以上查询和操作返回 JSON：/push/find（分页的客户及其最近一次推送），/push/getPush?id=推送编号，/push/findLikeResult?id=，
/push/getSelectedPush?pushId=&amp;selectedId=抓取结果编号（推送预览），/push/pushCustomer，/push/pushSelected?resultId=，
/crawle/start?customerId=，/crawle/recommend?customerId=；/push/exportExcel 下载 Excel。</p>
</body>
</html>
