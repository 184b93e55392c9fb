<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>编辑名片</title>
</head>
<body>
<h1>编辑名片</h1>
<#if cardMsg.imgUrl?has_content><p><img src="${cardMsg.imgUrl}" alt="名片图片"></p></#if>
<form method="post" action="editCard">
<input type="hidden" name="customerId" value="${cardMsg.customerId}"><input type="hidden" name="contactsId" value="${cardMsg.contactsId}">
<p>姓名 <input name="contactsName" value="${cardMsg.contactsName!}"></p>
<p>公司 <input name="customerName" value="${cardMsg.customerName!}"></p>
<#list cardMsg.mobiles![] as mobile><p>手机 <input name="mobiles" value="${mobile}"></p></#list>
<p>手机 <input name="mobiles"></p>
<#list cardMsg.phones![] as phone><p>电话 <input name="phones" value="${phone}"></p></#list>
<p>电话 <input name="phones"></p>
<p><button>保存</button></p>
</form>
</body>
</html>
