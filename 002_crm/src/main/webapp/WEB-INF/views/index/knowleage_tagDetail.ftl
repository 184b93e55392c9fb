<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>知识库</title>
</head>
<body>
<h1>知识库</h1>
</body>
</html>
