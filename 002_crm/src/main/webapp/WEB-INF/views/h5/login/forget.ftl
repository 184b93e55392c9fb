<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>找回密码</title>
</head>
<body>
<h1>找回密码</h1>
<p>手机号：${wholeMobile!}</p>
<form method="post" action="/h5/login/getAuthenticode"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${mobile!}"> <#if (isGeetestVerify!0) == 1><input name="geetest_challenge" placeholder="极验challenge"> <input name="geetest_validate" placeholder="极验validate"> <input name="geetest_seccode" placeholder="极验seccode"> </#if><button>获取验证码</button></p></form>
<form method="post" action="/h5/login/findBackPasswordSubmit"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${mobile!}"> 验证码 <input name="authenticode"> <button>下一步</button></p></form>
<form method="post" action="/h5/login/passwordChangeSubmit"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${mobile!}"> 新密码 <input type="password" name="newPassword"> 确认密码 <input type="password" name="checkPassword"> <button>修改密码</button></p></form>
</body>
</html>
