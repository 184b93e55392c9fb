<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>管理员</title>
</head>
<body>
<h1>管理员</h1>
<p><a href="/admin">访问日志</a> <a href="/corporation">注册公司</a> <a href="/team">注册用户</a> <a href="/userAction">用户行为</a> <a href="/userOperation">用户运营</a> <a href="/login/exit">退出</a></p>
<p>列表：GET /manage/findAdminUser（JSON：page，参数 pageNo, pageSize）</p>
<form action="/manage/findAdminUser"><p>第 <input name="pageNo" value="1"> 页 <button>查询</button></p></form>
<form method="post" action="/manage/addAdmin"><p>账号 <input name="userName"> 密码 <input type="password" name="password"> 姓名 <input name="name"> <button>添加管理员</button></p></form>
</body>
</html>
