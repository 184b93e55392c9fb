<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>注册用户</title>
</head>
<body>
<h1>注册用户</h1>
<p>列表：GET /team/find（JSON：page）；导出：GET /team/exportExcel（同样的条件）</p>
<form action="/team/find"><p>团队 <input name="companyName"> 注册日期 <input name="startTime" placeholder="yyyy-MM-dd"> - <input name="endTime" placeholder="yyyy-MM-dd">
绑定微信 <select name="hasWeixin"><option value="">不限</option><option value="true">是</option><option value="false">否</option></select>
有无数据 <select name="hasCustomer"><option value="">不限</option><option value="true">有</option><option value="false">无</option></select>
第 <input name="pageNo" value="1"> 页 <button>查询</button> <button formaction="/team/exportExcel">导出Excel</button></p></form>
<form method="post" action="/team/updateExtUser"><p>用户编号 <input name="userId"> 备注 <input name="remark"> <button>保存备注</button></p></form>
</body>
</html>
