<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>用户运营</title>
</head>
<body>
<h1>用户运营</h1>
<p>列表：GET /userOperation/find（JSON：page）；导出：GET /userOperation/exportExcel（同样的条件）；活动情况在重新统计时算出：GET /userOperation/count</p>
<form action="/userOperation/find"><p>团队 <input name="companyName"> 成员 <input name="name">
是否放弃 <select name="isDeadUser"><option value="">不限</option><option value="true">是</option><option value="false">否</option></select>
未活跃天数至少 <input name="minUnActiveDay"> 加入日期 <input name="startTime" placeholder="yyyy-MM-dd"> - <input name="endTime" placeholder="yyyy-MM-dd">
第 <input name="pageNo" value="1"> 页 <button>查询</button> <button formaction="/userOperation/exportExcel">导出Excel</button></p></form>
<form action="/userOperation/count"><p><button>重新统计</button></p></form>
<form action="/userOperation/findUserActive"><p>用户编号 <input name="userId"> <button>活动记录</button></p></form>
<form action="/userOperation/findRecallRecord"><p>用户编号 <input name="userId">
<select name="recallCreateType"><option value="">全部</option><option value="person">人工</option><option value="system">系统</option></select> <button>召回记录</button></p></form>
<form method="post" action="/userOperation/addRecallRecord"><p>用户编号 <input name="userId"> 方式 <input name="recallType" placeholder="电话、短信、邮件"> 内容 <input name="content"> <button>添加召回记录</button></p></form>
<form method="post" action="/userOperation/drop"><p>用户编号 <input name="userId"> <button>放弃</button> <button formaction="/userOperation/reactivated">重新激活</button></p></form>
</body>
</html>
