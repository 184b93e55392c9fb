<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>邀请同事</title>
</head>
<body>
<h1>邀请同事</h1>
<p>请同事打开下面的链接加入【${user.companyName!}】：</p>
<p><a href="/invite?companyId=${user.companyId}&inviter=${user.userId}">/invite?companyId=${user.companyId}&amp;inviter=${user.userId}</a></p>
</body>
</html>
