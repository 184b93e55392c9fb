<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>联系人</title>
</head>
<body>
<h1>联系人：${obj.name!}</h1>
<p>公司：${obj.customerName!}</p>
<p>部门：${obj.department!}　职位：${obj.position!}</p>
<p>手机：${obj.mobile!}　电话：${obj.phone!}</p>
<p>邮箱：${obj.email!}　QQ：${obj.qq!}　微信：${obj.wechat!}</p>
<p>负责人：${obj.chargeUserName!}</p>
<p>备注：${obj.remark!}</p>
<p><a href="/h5/contacts/detail?contactsId=${obj.contactsId}">查看详情</a></p>
</body>
</html>
