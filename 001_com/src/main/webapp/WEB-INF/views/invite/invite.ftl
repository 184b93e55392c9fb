<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>加入团队</title>
</head>
<body>
<h1>加入团队</h1>
<p>${userName!}邀请你加入【${companyName!}】</p>
<#if share??>
<p>把本页分享给同事即可邀请他们加入。</p>
<#else>
<form method="post" action="/invite/getVerifyCode"><p>区号 <input name="code" value="86"> 手机号 <input name="mobile"> <#if (isGeetestVerify!0) == 1><input name="geetest_challenge" placeholder="极验challenge"> <input name="geetest_validate" placeholder="极验validate"> <input name="geetest_seccode" placeholder="极验seccode"> </#if><button>获取验证码</button></p></form>
<form method="post" action="/invite/checkVerifyCode"><p>区号 <input name="code" value="86"> 手机号 <input name="mobile"> 验证码 <input name="verifyCode"> <button>验证</button></p></form>
<form method="post" action="/invite/add"><p><input type="hidden" name="userId" value="${userId!}"> 区号 <input name="code" value="86"> 手机号 <input name="staffMobile"> 姓名 <input name="staffName"> 邮箱 <input name="email"> <button>加入</button></p></form>
</#if>
</body>
</html>
