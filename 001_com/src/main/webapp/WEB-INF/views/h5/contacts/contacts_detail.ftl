<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<#if contacts??>
<p><a href="/h5/contacts/toEdit?contactsId=${contacts.contactsId}">编辑</a></p>
<p>姓名：${contacts.name!}</p>
<p>公司：<#if customer??>${customer.customerName!}<#else>${contacts.customerName!}</#if></p>
<p>地址：${contacts.customerArea!} ${contacts.customerProvince!} ${contacts.customerCity!} ${contacts.customerAddress!}</p>
<p>部门：${contacts.department!} 职位：${contacts.position!}</p>
<p>手机：${contacts.mobile!} 电话：${contacts.phone!} 邮箱：${contacts.email!}</p>
<p>微信：${contacts.wechat!} QQ：${contacts.qq!} 关键度：${contacts.important!}</p>
<p>标签：${contacts.tags!}</p>
<p>备注：${contacts.remark!}</p>
<p>负责人：${contacts.chargeUserName!}</p>
<form method="post" action="/h5/contacts/addContactsTag"><p><input type="hidden" name="dataId" value="${contacts.contactsId}">标签 <input name="tag"> <button>添加标签</button></p></form>

<h2>拜访报告</h2>
<ul>
<#list communications![] as comm>
<li>${(comm.commTime?string("yyyy-MM-dd"))!} ${comm.theme!} ${comm.userName!}</li>
</#list>
</ul>

<h2>任务日程</h2>
<ul>
<#list contactsTasks![] as task>
<li>${(task.taskTime?string("yyyy-MM-dd"))!} ${task.task!} ${(task.isFinish!false)?string("已完成", "未完成")}</li>
</#list>
</ul>
<form method="post" action="/h5/contacts/createTask"><p><input type="hidden" name="contactsId" value="${contacts.contactsId}">任务 <input name="task"> 截至时间 <input type="date" name="taskTime"> <button>创建任务</button></p></form>

<h2>参与成员</h2>
<ul>
<#list contactsShares![] as share>
<li>${share.userName!}</li>
</#list>
</ul>
</#if>
</body>
</html>
