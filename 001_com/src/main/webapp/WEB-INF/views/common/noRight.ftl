<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>无权查看</title>
</head>
<body>
<h1>无权查看</h1>
<p>${msg!}</p>
</body>
</html>
