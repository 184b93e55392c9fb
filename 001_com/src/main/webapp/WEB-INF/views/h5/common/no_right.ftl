<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!"没有权限"}</title>
</head>
<body>
<h1>没有权限</h1>
<p>${msg!"用户权限不足"}</p>
</body>
</html>
