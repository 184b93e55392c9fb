<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<form method="post" action="/h5/contacts/add">
<p>姓名 <input name="name"></p>
<#if customerFlag!false>
<p>公司 ${customerName!}<input type="hidden" name="customerId" value="${customerId!}"><input type="hidden" name="customerName" value="${customerName!}"></p>
<#else>
<p>公司 <input name="customerSearchKey"></p>
</#if>
<p>部门 <input name="department"> 职位 <input name="position"></p>
<p>手机 <input name="mobile"> 电话 <input name="phone"> 邮箱 <input name="email"></p>
<p>微信 <input name="wechat"> QQ <input name="qq"> 关键度 <input name="important"></p>
<p>备注 <input name="remark"></p>
<p><button>保存</button></p>
</form>
</body>
</html>
