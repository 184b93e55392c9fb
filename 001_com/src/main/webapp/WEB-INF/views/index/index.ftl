<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>微信客户管理</title>
</head>
<body>
<h1>微信客户管理</h1>
</body>
</html>
