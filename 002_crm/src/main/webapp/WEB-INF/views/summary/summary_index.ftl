<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>总结报告</title>
</head>
<body>
<h1>总结报告</h1>
<p><a href="/summary/getDraft">草稿</a></p>
<form method="post" action="/summary/add">
<p>标题 <input name="title"> 周期 <input name="cycle"> 开始 <input name="beginTime" placeholder="yyyy-MM-dd"> 结束 <input name="endTime" placeholder="yyyy-MM-dd"></p>
<p>总结 <textarea name="summary"></textarea> 下一步计划 <textarea name="nextPlan"></textarea> 其他问题 <textarea name="otherIssue"></textarea></p>
<p>知会人邮箱 <input name="copyemail"> <button>提交</button></p>
</form>
<form action="/summary/get"><p>编号 <input name="summaryId"> <button>查看</button></p></form>
</body>
</html>
