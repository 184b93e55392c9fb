<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>个人资料</title>
</head>
<body>
<h1>个人资料</h1>
<p><a href="/setting/getMyInfo">我的资料</a> <a href="/setting/changePw">${hasPass?string("修改密码", "设置密码")}</a></p>
<form method="post" action="/setting/changeMyInfo"><p>姓名 <input name="name"> 邮箱 <input name="email"> <button>保存</button></p></form>
</body>
</html>
