<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>邮件</title>
</head>
<body>
<h1>个人邮箱</h1>
<p><a href="/email/getMail">我绑定的邮箱</a></p>
<form method="post" action="/email/login">
<p>绑定邮箱：地址 <input name="mailAddress"> 密码 <input type="password" name="mailPassword">
收件服务器(IMAP) <input name="imapHost"> 端口 <input name="imapPort" value="143">
发件服务器(SMTP) <input name="smtpHost"> 端口 <input name="smtpPort" value="25"> <button>绑定并收信</button></p>
</form>
<form method="post" action="/email/refresh"><p>邮箱编号 <input name="mailId"> <button>收信</button></p></form>
<form action="/email/find">
<p>邮箱编号 <input name="mailId"> 文件夹 <select name="emailFolder"><option value="INBOX">收件箱</option><option value="SENT">已发送</option>
<option value="DRAFT">草稿箱</option><option value="DELETED">已删除</option></select> 页码 <input name="pageNo" value="1"> <button>邮件列表</button>
<button formaction="/email/search">搜索</button> 关键字 <input name="key"></p>
</form>
<form action="/email/get"><p>邮件编号 <input name="emailId"> <button>查看邮件</button>（附件在 fileUrl/fileName 下载）</p></form>
<form method="post" action="/email/send">
<p>写邮件：邮箱编号 <input name="mailId"> 发件人 <input name="fromAddress"> 收件人 <input name="toAddress"> 抄送 <input name="ccAddress"></p>
<p>主题 <input name="subject"> 正文 <textarea name="content"></textarea></p>
<p>附件（上传返回的JSON） <input name="attachment"> 草稿编号 <input name="emailId"> <button>发送</button> <button formaction="/email/draft">存至草稿箱</button></p>
</form>
<form method="post" action="/email/replay">
<p>回复：邮件编号 <input name="emailId"> 邮箱编号 <input name="mailId"> 收件人（空为原发件人） <input name="toAddress"> 正文 <textarea name="content"></textarea>
<button>回复</button> <button formaction="/email/transpond">转发</button></p>
</form>
<form method="post" action="/email/deal">
<p>邮件编号 <input name="ids"> 移到 <select name="emailFolder"><option value="DELETED">已删除</option><option value="INBOX">收件箱</option>
<option value="REMOVE">彻底删除</option></select> <button>确定</button></p>
</form>
<form method="post" action="/email/handle">
<p>邮件编号 <input name="emailIds"> 标记为 <select name="emailFlag"><option value="READ">已读</option><option value="UNREAD">未读</option>
<option value="STAR">星标</option><option value="UNSTAR">取消星标</option></select> <button>确定</button></p>
</form>
<form method="post" action="/email/file/upload" enctype="multipart/form-data">
<p>上传附件（每个5MB以内） <input type="file" name="uploadFiles" multiple> 邮箱地址 <input name="mailAddress"> <button>上传</button></p>
</form>
<form action="/email/findByKeyword"><p>查找收件人 <input name="keyword"> <button>查找</button></p></form>

<h1>邮件记录</h1>
<p><a href="/mailrecord/find">我的邮件记录</a></p>
<form action="/mailrecord/get"><p>记录编号 <input name="mailrecordId"> <button>查看</button></p></form>
<form method="post" action="/mailrecord/update">
<p>记录编号 <input name="id"> 主题 <input name="subject"> 收件人 <input name="toAddress"> 发送日期 <input name="sendTime" placeholder="yyyy-MM-dd"> <button>修改</button></p>
</form>
<form method="post" action="/mailrecord/delete"><p>记录编号 <input name="ids"> <button>删除</button></p></form>
</body>
</html>
