<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>加入团队</title>
</head>
<body>
<h1>加入团队</h1>
<#if isVaild>
<p>${inviterUser.name!}邀请你加入【${inviterUser.companyName!}】</p>
<form method="post" action="../login/getAuthenticode"><p>区号 <input name="code" value="86"> 手机号 <input name="phone"> <#if (isGeetestVerify!0) == 1><input name="geetest_challenge" placeholder="极验challenge"> <input name="geetest_validate" placeholder="极验validate"> <input name="geetest_seccode" placeholder="极验seccode"> </#if><button>获取验证码</button></p></form>
<form method="post" action="addInvite"><p><input type="hidden" name="inviter" value="${inviterUser.userId}"> 区号 <input name="code" value="86"> 手机号 <input name="mobile"> 姓名 <input name="name"> 邮箱 <input name="email" value="${email!}"> 验证码 <input name="authenticode"> <button>加入</button></p></form>
<#else>
<p>${content!}</p>
</#if>
</body>
</html>
