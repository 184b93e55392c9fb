<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>商机</title>
</head>
<body>
<h1>商机</h1>
<p>列表：POST /opportunity/find（JSON：page, tab, keyword, type）</p>
<form method="post" action="/opportunity/add">
<p>商机 <input name="project"> 客户 <input name="customerSearchKey"> 联系人 <input name="contactsSearchKey"> 进度 <input name="progress"></p>
<p>预计成交金额 <input name="amtType" placeholder="币种"> <input name="amtRangeBegin"> - <input name="amtRangeEnd"> 预计成交日期 <input name="expectedClosingDate" placeholder="yyyy-MM-dd"> 重要性 <input name="important"></p>
<p><button>添加商机</button></p>
</form>
<form action="/opportunity/get"><p>商机编号 <input name="dataId"> <button>查看</button></p></form>
<form action="/opportunity/infoTab"><p>商机编号 <input name="id"> <button>页签</button> <button formaction="/opportunity/findShareEmployee">参与成员</button> <button formaction="/opportunity/findTopUnfinishTask">未完成的任务</button></p></form>
<form action="/opportunity/findTask"><p>商机编号 <input name="dataId"> <button>任务日程</button></p></form>
<form method="post" action="/opportunity/createTask"><p>商机编号 <input name="opportunityId"> 任务 <input name="task"> 截止时间 <input name="taskTime" placeholder="yyyy-MM-dd"> <button>创建任务</button></p></form>
<form method="post" action="/opportunity/finishTask"><p>任务编号 <input name="id"> <button>完成</button> <button name="action" value="unfinish">未完成</button></p></form>
<form method="post" action="/opportunity/changeCharge"><p>商机编号 <input name="dataId"> 成员编号 <input name="toUserId"> <button>转移</button> <button formaction="/opportunity/addShareEmployee">添加参与成员</button> <button formaction="/opportunity/deleteShareEmployee">删除参与成员</button></p></form>
<form method="post" action="/opportunity/delete"><p>商机编号 <input name="ids"> <button>删除</button></p></form>
<form action="/opportunity/findTab"><p><select name="type"><option value="customer">客户</option><option value="contacts">联系人</option></select> 编号 <input name="dataId"> <button>相关商机</button></p></form>
</body>
</html>
