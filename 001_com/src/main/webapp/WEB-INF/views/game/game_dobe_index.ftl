<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>逗比测试</title>
</head>
<body>
<h1>逗比测试</h1>
</body>
</html>
