<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>商机</title>
</head>
<body>
<h1>商机：${obj.project!}</h1>
<p>客户：${obj.customerName!}　联系人：${obj.contactsName!}</p>
<p>进度：${obj.progress!}　金额：${obj.amtRangeBegin!} - ${obj.amtRangeEnd!}</p>
<p>预计成交：${(obj.expectedClosingDate?string("yyyy-MM-dd"))!}</p>
<p>负责人：${obj.chargeUserName!}</p>
</body>
</html>
