<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>情人节图片</title>
</head>
<body>
<h1>${name!}</h1>
<p><a href="${image_url!}">${image_url!}</a></p>
</body>
</html>
