<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>名片</title>
</head>
<body>
<h1>名片：${cardMsg.contactsName!}</h1>
<p>公司：${cardMsg.customerName!}</p>
<p>手机：<#list cardMsg.mobiles![] as mobile>${mobile} </#list></p>
<p>电话：<#list cardMsg.phones![] as phone>${phone} </#list></p>
<#if cardMsg.imgUrl?has_content><p><img src="${cardMsg.imgUrl}" alt="名片图片"></p></#if>
<#if imgUrl??><p><img src="${imgUrl}" alt="名片二维码"> 扫描二维码保存到手机通讯录</p></#if>
<p><a href="toEditCard?customerId=${cardMsg.customerId}&contactsId=${cardMsg.contactsId}&imgUrl=${(cardMsg.imgUrl!)?url("UTF-8")}">编辑名片</a>
　<a href="/card/download?id=${cardMsg.contactsId}">下载名片（vCard）</a>
　<a href="/card/remind?contactsId=${cardMsg.contactsId}">设置提醒</a></p>
<form method="post" action="delCard"><p><input type="hidden" name="customerId" value="${cardMsg.customerId}"><input type="hidden" name="contactsId" value="${cardMsg.contactsId}"><button>删除名片</button></p></form>
</body>
</html>
