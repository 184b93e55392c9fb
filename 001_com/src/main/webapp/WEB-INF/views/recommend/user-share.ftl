<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>推荐给好友</title>
</head>
<body>
<h1>推荐给好友</h1>
<p data-share="${share!}"><#if share?? && share == "yes">分享给好友<#else>接受邀请</#if></p>
</body>
</html>
