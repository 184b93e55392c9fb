<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统维护中</title>
</head>
<body>
<h1>系统维护中</h1>
<p>系统出错或正在维护，请稍后再试。</p>
</body>
</html>
