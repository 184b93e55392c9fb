<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${customer.customerName!}</h1>
<p>客户类型：${customer.customerType!}</p>
<p>电话：${customer.phone!}</p>
<p>地址：${totalAddress!}</p>
<p>网址：${customer.website!}</p>
<p>来源：${customer.source!} 人员规模：${customer.employeeNumber!}</p>
<p>客户简介：${customer.description!}</p>
<p>备注：${customer.remark!}</p>
<p>负责人：${customer.chargeUserName!}</p>
<p><a href="/h5/customer/toEdit?customerId=${customer.customerId}">编辑</a></p>
<form method="post" action="/h5/customer/delete"><input type="hidden" name="ids" value="${customer.customerId}"><button>删除</button></form>
<form method="post" action="/h5/customer/changeCharge"><input type="hidden" name="dataId" value="${customer.customerId}">转移给（成员编号） <input name="toUserId"> <button>转移</button></form>

<h2>标签</h2>
<form method="post" action="/h5/customer/addCustomerTag"><input type="hidden" name="dataId" value="${customer.customerId}"><input name="tag"> <button>添加标签</button></form>

<h2>联系人</h2>
<ul>
<#list contactses![] as contacts>
<li>${contacts.name!} ${contacts.position!} ${contacts.mobile!}</li>
</#list>
</ul>

<h2>拜访报告</h2>
<ul>
<#list communications![] as comm>
<li>${comm.theme!} ${comm.userName!} ${(comm.commTime?string("yyyy-MM-dd"))!}</li>
</#list>
</ul>

<h2>任务日程</h2>
<ul>
<#list customerTasks![] as task>
<li>${task.task!} 截止：${(task.taskTime?string("yyyy-MM-dd"))!} <#if task.isFinish!false>已完成<#else>未完成</#if></li>
</#list>
</ul>
<form method="post" action="/h5/customer/createTask"><input type="hidden" name="customerId" value="${customer.customerId}">任务 <input name="task"> 截止日期 <input name="taskTime" placeholder="yyyy-MM-dd"> <button>添加任务</button></form>

<h2>参与成员</h2>
<ul>
<#list customerShares![] as share>
<li>${share.userName!share.userId}</li>
</#list>
</ul>
<form method="post" action="/h5/customer/addShareEmployee"><input type="hidden" name="dataId" value="${customer.customerId}">成员编号 <input name="toUserId"> <button>添加参与成员</button></form>
</body>
</html>
