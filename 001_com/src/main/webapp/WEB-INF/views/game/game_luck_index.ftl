<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>运气测试</title>
</head>
<body>
<h1>运气测试</h1>
<p><a href="/game/luck/select">开始</a></p>
</body>
</html>
