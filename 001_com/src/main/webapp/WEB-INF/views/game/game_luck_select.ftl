<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>运气测试</title>
</head>
<body>
<h1>运气测试</h1>
</body>
</html>
