<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>能力测试</title>
</head>
<body>
<h1>能力测试</h1>
</body>
</html>
