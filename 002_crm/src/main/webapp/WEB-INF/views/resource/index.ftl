<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源客户</title>
</head>
<body>
<h1>资源客户</h1>
<p><a href="/resource/find">资源客户列表</a> <a href="/resource/setting/get">我的资源偏好</a> <a href="/setting/resource">设置行业和地区</a></p>
<form action="/resource/get"><p>资源客户编号 <input name="resCustomerId"> <button>查看资料</button></p></form>
<form action="/resource/infoTab"><p>资源客户编号 <input name="resCustomerId"> <button>资料和联系人数</button></p></form>
<form method="post" action="/resource/tradeOrder/addTradeOrder"><p>资源客户编号 <input name="resCustomerId"> <button>购买（生成订单）</button></p></form>
<form action="/resource/tradeOrder/pay"><p>订单编号 <input name="tradeOrderId"> <button>去支付</button></p></form>
<form action="/resource/tradeOrder/getOrderStatus"><p>订单编号 <input name="tradeOrderId"> <button>查询支付状态</button></p></form>
</body>
</html>
