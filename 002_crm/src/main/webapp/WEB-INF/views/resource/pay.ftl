<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>购买资源客户</title>
</head>
<body>
<h1>购买资源客户</h1>
<#if tradeOrder??>
<p>订单编号：${tradeOrder.tradeOrderId}</p>
<p>资源客户：${tradeOrder.resCustomerName!}</p>
<p>金额：${((tradeOrder.totalFee!0) / 100)?string("0.00")} 元</p>
<p>状态：<#if (tradeOrder.orderStatus!) == "PAID">已支付<#else>未支付</#if> <a href="/resource/tradeOrder/getOrderStatus?tradeOrderId=${tradeOrder.tradeOrderId}">查询支付状态</a></p>
<#if (tradeOrder.orderStatus!) != "PAID">
<h2>支付宝扫码支付</h2>
<#if alipayQrCode?has_content><p><img src="${alipayQrCode}" alt="支付宝支付二维码" width="300" height="300"></p><#else><p>支付宝二维码暂时无法生成，请稍后刷新页面。</p></#if>
<h2>微信扫码支付</h2>
<#if weixinQrCode?has_content><p><img src="${weixinQrCode}" alt="微信支付二维码" width="300" height="300"></p><#else><p>微信支付二维码暂时无法生成，请稍后刷新页面。</p></#if>
<p>支付完成后<a href="/resource/tradeOrder/pay?tradeOrderId=${tradeOrder.tradeOrderId}">刷新页面</a>查看联系方式。</p>
</#if>
<#if tradeOrder.resourceCustomer??>
<#assign customer = tradeOrder.resourceCustomer>
<h2>${customer.customerName!}</h2>
<p>行业：${customer.industryType!} 地区：${customer.province!} ${customer.city!} 规模：${customer.scale!}</p>
<p>经营范围：${customer.businessScope!} 网站：${customer.website!}</p>
<table border="1">
<tr><th>联系人</th><th>职位</th><th>手机</th><th>电话</th><th>邮箱</th></tr>
<#list customer.contactsList![] as contacts>
<tr><td>${contacts.name!}</td><td>${contacts.position!}</td><td>${contacts.mobile!}</td><td>${contacts.telephone!}</td><td>${contacts.email!}</td></tr>
</#list>
</table>
<#if !(customer.isBuy!false)><p>联系方式在支付后显示。</p></#if>
</#if>
<#else>
<p>订单不存在。</p>
</#if>
<p><a href="/resource">返回资源客户</a></p>
</body>
</html>
