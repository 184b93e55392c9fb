<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<p><a href="/h5/customer/toAdd">新增客户</a> <a href="/h5/customer/importTest">导入客户</a></p>
<form action="/h5/customer/exportExcel"><p>
<select name="tab"><#list (condition.tabs)![] as tab><option value="${tab.value}">${tab.name}</option></#list></select>
类型 <select name="type"><option value="">全部</option><#list (condition.types)![] as type><option>${type}</option></#list></select>
标签 <select name="tag"><option value="">全部</option><#list (condition.tags)![] as tag><option>${tag}</option></#list></select>
名称 <input name="keyword"> <button>导出</button></p></form>
<p>共${(customerPage.totalCount)!0}个客户</p>
<ul>
<#list (customerPage.list)![] as customer>
<li><a href="/h5/customer/detail?customerId=${customer.customerId}">${customer.customerName!}</a> ${customer.customerType!} ${customer.phone!} 负责人：${customer.chargeUserName!}</li>
</#list>
</ul>
</body>
</html>
