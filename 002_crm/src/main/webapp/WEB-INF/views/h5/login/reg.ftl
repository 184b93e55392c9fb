<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>注册团队</title>
</head>
<body>
<h1>注册团队</h1>
<form method="post" action="/h5/login/getAuthenticode"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${mobile!}"> <#if (isGeetestVerify!0) == 1><input name="geetest_challenge" placeholder="极验challenge"> <input name="geetest_validate" placeholder="极验validate"> <input name="geetest_seccode" placeholder="极验seccode"> </#if><button>获取验证码</button></p></form>
<form method="post" action="/h5/login/verifyAuthenticode"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${mobile!}"> 验证码 <input name="authenticode"> <label><input type="checkbox" name="autoLogin" value="true">自动登录</label> <button>验证</button></p></form>
<form method="post" action="/h5/login/reg"><p>团队名称 <input name="companyName"> 姓名 <input name="userName"> 邮箱 <input name="email"> <button>注册</button></p></form>
</body>
</html>
