<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>客户管理系统</title>
</head>
<body>
<h1>客户管理系统</h1>
<p><a href="/">首页</a> <a href="/product">产品</a> <a href="/why">为什么选择</a> <a href="/price">价格</a> <a href="/about">关于</a> <a href="/interlink">友情链接</a> <a href="/util">工具</a> <a href="/login">登录</a></p>
<p>当前栏目：${type!}</p>
</body>
</html>
