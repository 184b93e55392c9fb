<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>推送消息</title>
</head>
<body>
<h1>推送消息</h1>
<p>该消息没有可以查看的详情。</p>
</body>
</html>
