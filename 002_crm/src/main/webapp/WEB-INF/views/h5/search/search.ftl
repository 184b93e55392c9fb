<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>搜索</title>
</head>
<body>
<h1>搜索</h1>
<form action="/h5/search/index" method="get">
<input type="hidden" name="searchType" value="${searchType!}">
</form>
</body>
</html>
