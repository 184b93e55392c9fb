<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<p><a href="/h5/contacts/toAdd">新增联系人</a> <a href="/h5/contacts/exportExcel">导出</a> <a href="/h5/contacts/downloadTemplate">下载导入模板</a></p>
<form method="post" action="/h5/contacts/importExcel" enctype="multipart/form-data"><p>导入 <input type="file" name="importFile"> <button>导入</button> <a href="/h5/contacts/importProgress">导入进度</a></p></form>
<#if condition??>
<p>页签：<#list (condition.tabs!{})?keys as key>${condition.tabs[key]}（${key}） </#list></p>
<p>标签：<#list condition.tags![] as tag>${tag} </#list></p>
</#if>
<#if contactsPage??>
<p>共${contactsPage.totalCount}个联系人</p>
<table>
<tr><th>姓名</th><th>公司</th><th>职位</th><th>手机</th><th>负责人</th></tr>
<#list contactsPage.list![] as contacts>
<tr><td><a href="/h5/contacts/detail?contactsId=${contacts.contactsId}">${contacts.name!}</a></td><td>${contacts.customerName!}</td><td>${contacts.position!}</td><td>${contacts.mobile!}</td><td>${contacts.chargeUserName!}</td></tr>
</#list>
</table>
</#if>
</body>
</html>
