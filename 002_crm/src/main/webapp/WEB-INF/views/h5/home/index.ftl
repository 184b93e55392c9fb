<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>产品首页</title>
</head>
<body>
<h1>产品首页</h1>
<p><a href="/h5/home/about">关于我们</a></p>
</body>
</html>
