<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>工作日志</title>
</head>
<body>
<h1>工作日志</h1>
<p><a href="/notes/toAdd">写日志</a></p>
<form method="get" action="/notes/findByType">
<p>类型 <select name="type"><option value="DAY">日报</option><option value="WEEK">周报</option><option value="MONTH">月报</option></select>
第 <input name="pageNo" value="1"> 页 <button>查询</button></p>
</form>
</body>
</html>
