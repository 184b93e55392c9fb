<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>营销管理</title>
</head>
<body>
<h1>营销管理</h1>
</body>
</html>
