<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>钉钉微应用</title>
</head>
<body>
<h1>钉钉微应用</h1>
<p>JS-API配置（dd.config）：</p>
<ul>
<li>corpId：${corpId!}</li>
<li>agentId：${agentId!}</li>
<li>nonceStr：${nonceStr!}</li>
<li>timeStamp：${timeStamp!}</li>
<li>url：${url!}</li>
<li>signature：${signature!}</li>
</ul>
<form method="get" action="/h5/ding/user">
<input type="hidden" name="corpId" value="${corpId!}">
<p>免登授权码 <input name="code"> <button>登录</button></p>
</form>
</body>
</html>
