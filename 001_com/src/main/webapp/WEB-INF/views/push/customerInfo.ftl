<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>客户</title>
</head>
<body>
<h1>客户：${obj.customerName!}</h1>
<p>类型：${obj.customerType!}　来源：${obj.source!}</p>
<p>电话：${obj.phone!}　网址：${obj.website!}</p>
<p>地址：${obj.province!}${obj.city!}${obj.address!}</p>
<p>负责人：${obj.chargeUserName!}</p>
<p>简介：${obj.description!}</p>
<p><a href="/h5/customer/detail?customerId=${obj.customerId}">查看详情</a></p>
</body>
</html>
