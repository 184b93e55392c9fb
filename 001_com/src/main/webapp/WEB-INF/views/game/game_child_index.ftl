<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>童年游戏</title>
</head>
<body>
<h1>童年游戏</h1>
</body>
</html>
