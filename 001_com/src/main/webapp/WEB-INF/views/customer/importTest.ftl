<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入客户</title>
</head>
<body>
<h1>导入客户</h1>
<p><a href="/h5/customer/downloadTemplate">下载导入模板</a></p>
<form method="post" action="/h5/customer/importExcel" enctype="multipart/form-data"><p><input type="file" name="importFile"> <button>导入</button></p></form>
<p><a href="/h5/customer/importProgress">查看导入进度</a></p>
</body>
</html>
