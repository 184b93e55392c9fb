<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!}</title>
</head>
<body>
<h1>${title!}</h1>
<form method="post" action="/h5/customer/add">
<p>公司名称 <input name="customerName"></p>
<p>客户类型 <input name="customerType"></p>
<p>电话 <input name="phone"></p>
<p>国家 <input name="area"> 省份 <input name="province"> 城市 <input name="city"></p>
<p>详细地址 <input name="address"></p>
<p>网址 <input name="website"></p>
<p>来源 <input name="source"> 人员规模 <input name="employeeNumber"></p>
<p>客户简介 <textarea name="description"></textarea></p>
<p>备注 <textarea name="remark"></textarea></p>
<p><button>保存</button></p>
</form>
</body>
</html>
