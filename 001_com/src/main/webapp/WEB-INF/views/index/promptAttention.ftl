<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>请先关注公众号</title>
</head>
<body>
<h1>请先关注公众号</h1>
<p>关注公众号后即可使用本页面。</p>
</body>
</html>
