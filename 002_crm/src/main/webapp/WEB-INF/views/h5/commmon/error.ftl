<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!"出错了"}</title>
</head>
<body>
<h1>出错了</h1>
<p>${msg!}</p>
</body>
</html>
