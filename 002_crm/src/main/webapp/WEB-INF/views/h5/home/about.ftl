<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>关于我们</title>
</head>
<body>
<h1>关于我们</h1>
<#if isCn??><p>中国站</p></#if>
</body>
</html>
