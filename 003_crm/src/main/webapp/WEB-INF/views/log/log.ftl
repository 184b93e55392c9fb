<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>访问日志</title>
</head>
<body>
<h1>访问日志</h1>
<p>按天统计：GET /admin/logReport（JSON：page.list 为每天的 visitDate, pvNum, uvNum, ipNum, regNum）</p>
<form action="/admin/logReport"><p>日期 <input name="startDate" placeholder="yyyy-MM-dd"> - <input name="endDate" placeholder="yyyy-MM-dd"> <button>统计</button>
<button formaction="/admin/findCompany">期间注册的团队</button> 第 <input name="pageNo" value="1"> 页</p></form>
<p>期间注册的团队：GET /admin/findCompany（JSON：page，每页25条）</p>
</body>
</html>
