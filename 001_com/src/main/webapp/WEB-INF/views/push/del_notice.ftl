<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>已删除</title>
</head>
<body>
<h1>已删除</h1>
<p>该信息已被删除。</p>
</body>
</html>
