<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>首页</title>
</head>
<body>
<h1>首页</h1>
<p>数量和目标：<a href="/home/findTotalCount?interval=thisWeek">本周</a> <a href="/home/findTotalCount?interval=lastWeek">上周</a> <a href="/home/findTotalCount?interval=thisMonth">本月</a> <a href="/home/findTotalCount?interval=lastMonth">上月</a></p>
<p><a href="/home/findTodayTask">今天的任务</a> <a href="/home/findDynamic">最新动态</a></p>
<p><a href="/communication">拜访报告</a> <a href="/notes">工作日志</a> <a href="/summary">总结报告</a> <a href="/setting/personal">个人设置</a> <a href="/exit">退出</a></p>
</body>
</html>
