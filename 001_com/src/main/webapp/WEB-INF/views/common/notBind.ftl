<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>未绑定</title>
</head>
<body>
<h1>未绑定</h1>
<p>${msg!}</p>
</body>
</html>
