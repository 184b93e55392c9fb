<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>用户行为</title>
</head>
<body>
<h1>用户行为</h1>
<p>本周为第${WEEK_OF_YEAR!}周。每个用户当年每周的行为数（登录、新建客户、写拜访报告）。</p>
<p>列表：GET /userAction/find（JSON：page.list 的 weekMap 为 week1..week${WEEK_OF_YEAR!} → 次数）；导出：GET /userAction/exportExcel（同样的条件）</p>
<form action="/userAction/find"><p>团队 <input name="companyName"> 姓名 <input name="name"> 第 <input name="pageNo" value="1"> 页
<button>查询</button> <button formaction="/userAction/exportExcel">导出Excel</button></p></form>
</body>
</html>
