<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>工作日志</title>
</head>
<body>
<h1>工作日志</h1>
<p><a href="/notes/getDraft">草稿</a> <a href="/notes/findMailLog">最近的收件人</a></p>
<form method="post" action="/notes/add">
<p>标题 <input name="title"> 类型 <select name="type"><option value="DAY">日报</option><option value="WEEK">周报</option><option value="MONTH">月报</option></select>
开始 <input name="startTime" placeholder="yyyy-MM-dd"> 结束 <input name="endTime" placeholder="yyyy-MM-dd"></p>
<p>内容 <textarea name="summary"></textarea></p>
<p><button>提交</button> <button formaction="/notes/addToDraft">存为草稿</button></p>
</form>
<form action="/notes/get"><p>日志编号 <input name="noteId"> <button>查看</button></p></form>
</body>
</html>
