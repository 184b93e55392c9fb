<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<#if contacts??>
<form method="post" action="/h5/contacts/update">
<input type="hidden" name="contactsId" value="${contacts.contactsId}">
<p>姓名 <input name="name" value="${contacts.name!}"></p>
<p>公司 ${contacts.customerName!}</p>
<p>部门 <input name="department" value="${contacts.department!}"> 职位 <input name="position" value="${contacts.position!}"></p>
<p>手机 <input name="mobile" value="${contacts.mobile!}"> 电话 <input name="phone" value="${contacts.phone!}"> 邮箱 <input name="email" value="${contacts.email!}"></p>
<p>微信 <input name="wechat" value="${contacts.wechat!}"> QQ <input name="qq" value="${contacts.qq!}"> 关键度 <input name="important" value="${contacts.important!}"></p>
<p>备注 <input name="remark" value="${contacts.remark!}"></p>
<p><button>保存</button></p>
</form>
</#if>
</body>
</html>
