<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<form method="post" action="/h5/customer/update">
<input type="hidden" name="customerId" value="${customer.customerId}">
<p>公司名称 <input name="customerName" value="${customer.customerName!}"></p>
<p>客户类型 <input name="customerType" value="${customer.customerType!}"></p>
<p>电话 <input name="phone" value="${customer.phone!}"></p>
<p>国家 <input name="area" value="${customer.area!}"> 省份 <input name="province" value="${customer.province!}"> 城市 <input name="city" value="${customer.city!}"></p>
<p>详细地址 <input name="address" value="${customer.address!}"></p>
<p>网址 <input name="website" value="${customer.website!}"></p>
<p>来源 <input name="source" value="${customer.source!}"> 人员规模 <input name="employeeNumber" value="${customer.employeeNumber!}"></p>
<p>客户简介 <textarea name="description">${customer.description!}</textarea></p>
<p>备注 <textarea name="remark">${customer.remark!}</textarea></p>
<p><button>保存</button></p>
</form>
</body>
</html>
