<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>售后</title>
</head>
<body>
<h1>售后</h1>
<p>列表：POST /service/find（JSON：page, tab, keyword, type）</p>
<form method="post" action="/service/add">
<p>主题 <input name="title"> 客户 <input name="customerSearchKey"> 状态 <input name="status"> 重要性 <input name="important"></p>
<p>服务开始时间 <input name="postDate" placeholder="yyyy-MM-dd"> 服务结束时间 <input name="finishDate" placeholder="yyyy-MM-dd"> 服务内容 <textarea name="content"></textarea></p>
<p><button>添加售后</button></p>
</form>
<form action="/service/get"><p>售后编号 <input name="serviceId"> <button>查看</button> <button formaction="/service/findTabNum">页签</button> <button formaction="/service/findShareEmployee">参与成员</button> <button formaction="/service/findTask">任务日程</button> <button formaction="/service/findTopRecentTask">近期任务</button></p></form>
<form method="post" action="/service/createTask"><p>售后编号 <input name="serviceId"> 任务 <input name="task"> 截止时间 <input name="taskTime" placeholder="yyyy-MM-dd"> <button>创建任务</button></p></form>
<form method="post" action="/service/finishTask"><p>任务编号 <input name="id"> <button>完成</button> <button name="action" value="unfinish">未完成</button></p></form>
<form method="post" action="/service/changeCharge"><p>售后编号 <input name="dataId"> 成员编号 <input name="toUserId"> <button>转移</button> <button formaction="/service/addShareEmployee">添加参与成员</button> <button formaction="/service/deleteShareEmployee">删除参与成员</button></p></form>
<form method="post" action="/service/delete"><p>售后编号 <input name="ids"> <button>删除</button></p></form>
<form action="/service/findTab"><p><input type="hidden" name="type" value="customer">客户编号 <input name="dataId"> <button>客户的售后</button></p></form>
</body>
</html>
