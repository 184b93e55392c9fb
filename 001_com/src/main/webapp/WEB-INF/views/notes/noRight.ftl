<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>没有权限</title>
</head>
<body>
<h1>没有权限</h1>
<p>日志不存在或你没有权限查看。</p>
</body>
</html>
