<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>注册公司</title>
</head>
<body>
<h1>注册公司</h1>
<p>列表：GET /corporation/find（JSON：page）；导出：GET /corporation/exportExcel（同样的条件）</p>
<form action="/corporation/find"><p>团队 <input name="companyName"> 人数 <input name="startNum"> - <input name="endNum">
注册日期 <input name="startTime" placeholder="yyyy-MM-dd"> - <input name="endTime" placeholder="yyyy-MM-dd"> 第 <input name="pageNo" value="1"> 页
<button>查询</button> <button formaction="/corporation/exportExcel">导出Excel</button></p></form>
</body>
</html>
