<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>推荐客户</title>
</head>
<body>
<h1>推荐客户：${push.customerName!}</h1>
<p>与你的客户【${push.forCustomerName!}】同类（${(push.pushTime?string("yyyy-MM-dd HH:mm"))!}）</p>
<p>联系人：${push.contactsName!}　电话：${push.phone!}　地址：${push.address!}　行业：${push.industry!}</p>
<form method="post" action="/customerPush/usefull">
<input type="hidden" name="resultId" value="${push.resultId!}">
<input type="hidden" name="pushId" value="${push.pushId}">
<p><button>有用，保存为我的客户</button></p>
</form>
<form method="post" action="/customerPush/careless">
<input type="hidden" name="id" value="${push.pushId}">
<p><button>不关心</button></p>
</form>
<form method="post" action="/customerPush/reason">
<input type="hidden" name="id" value="${push.pushId}">
<p>不需要此类客户的原因 <input name="reason" value="${push.reason!}"> <button>提交</button></p>
</form>
<h2>同类公司（${size}）</h2>
<#list resultList as result>
<form method="post" action="/customerPush/usefull">
<input type="hidden" name="resultId" value="${result.resultId}">
<input type="hidden" name="pushId" value="${push.pushId}">
<p>${result.customerName!}　联系人：${result.contactsName!}　电话：${result.phone!}　地址：${result.address!}　行业：${result.industry!} <button>保存为我的客户</button></p>
</form>
</#list>
</body>
</html>
