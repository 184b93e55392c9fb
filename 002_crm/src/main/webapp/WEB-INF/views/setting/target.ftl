<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>目标设置</title>
</head>
<body>
<h1>目标设置</h1>
<p><a href="/setting/findTargetYear">年份</a> <a href="/setting/findTarget">成员目标</a></p>
<form action="/setting/getUserTarget"><p>年份 <input name="year"> 成员编号 <input name="userId"> <button>查看目标</button></p></form>
<p>设置、修改和删除目标以JSON提交到 /setting/addUserTarget、/setting/changeUserTarget、/setting/deleteBatchUserTarget。</p>
</body>
</html>
