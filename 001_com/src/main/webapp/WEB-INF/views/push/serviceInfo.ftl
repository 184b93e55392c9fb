<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>售后服务</title>
</head>
<body>
<h1>售后服务：${obj.title!}</h1>
<p>客户：${obj.customerName!}　状态：${obj.status!}</p>
<p>提交日期：${(obj.postDate?string("yyyy-MM-dd"))!}　完成日期：${(obj.finishDate?string("yyyy-MM-dd"))!}</p>
<p>内容：${obj.content!}</p>
<p>负责人：${obj.chargeUserName!}</p>
</body>
</html>
