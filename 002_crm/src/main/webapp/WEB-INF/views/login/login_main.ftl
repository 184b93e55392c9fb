<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>登录</title>
</head>
<body>
<h1>登录</h1>
<form method="post" action="/login/mobileSubmit"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${lastLoginMobile!}"> <button>下一步</button></p></form>
<h2>密码登录</h2>
<form method="post" action="/login/verifyPassword"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${lastLoginMobile!}"> 密码 <input type="password" name="password"> <label><input type="checkbox" name="autoLogin" value="true">自动登录</label> <button>验证密码</button></p></form>
<h2>验证码登录</h2>
<form method="post" action="/login/getAuthenticode"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${lastLoginMobile!}"> <#if (isGeetestVerify!0) == 1><input name="geetest_challenge" placeholder="极验challenge"> <input name="geetest_validate" placeholder="极验validate"> <input name="geetest_seccode" placeholder="极验seccode"> </#if><button>获取验证码</button></p></form>
<form method="post" action="/login/verifyAuthenticode"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${lastLoginMobile!}"> 验证码 <input name="authenticode"> <label><input type="checkbox" name="autoLogin" value="true">自动登录</label> <button>验证</button></p></form>
<p>验证通过后：<a href="/login/hasManyCompanys">进入团队</a></p>
<form method="post" action="/login/getCompanySelect"><p>账号编号 <input name="accountId"> <button>选择团队</button></p></form>
<form action="/login/forget"><p>区号 <input name="code" value="${code!}"> 手机号 <input name="phone" value="${lastLoginMobile!}"> <button>忘记密码</button></p></form>
<p><a href="/login/toReg">注册团队</a> <a href="/login/demo">演示</a></p>
</body>
</html>
