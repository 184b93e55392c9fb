<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>请先关注公众号</title>
</head>
<body>
<h1>请先关注公众号</h1>
<p>长按识别二维码关注公众号后加入团队。</p>
<#if qrImageUrl?has_content><p><img src="${qrImageUrl}" alt="二维码"></p></#if>
</body>
</html>
