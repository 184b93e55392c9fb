<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>验证手机号</title>
</head>
<body>
<h1>验证手机号</h1>
<#if user??><p>当前账号：${user.companyName!}（${user.name!}）</p></#if>
<form method="post" action="/user/getVerifyCode"><p>区号 <input name="code" value="86"> 手机号 <input name="mobile"> <#if (isGeetestVerify!0) == 1><input name="geetest_challenge" placeholder="极验challenge"> <input name="geetest_validate" placeholder="极验validate"> <input name="geetest_seccode" placeholder="极验seccode"> </#if><button>获取验证码</button></p></form>
<form method="post" action="/user/checkVerifyCode"><p>区号 <input name="code" value="86"> 手机号 <input name="mobile"> 验证码 <input name="verifyCode"> <button>验证</button></p></form>
<p>验证通过后：<a href="/user/turn">下一步</a></p>
</body>
</html>
