<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!"出错了"}</title>
</head>
<body>
<h1>出错了</h1>
<p>${msg!"参数错误"}</p>
</body>
</html>
