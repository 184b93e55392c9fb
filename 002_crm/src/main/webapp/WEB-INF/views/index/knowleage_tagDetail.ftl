<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<#if knowleageVo??>
<title><#if knowleageVo.seoTitle?has_content>${knowleageVo.seoTitle}<#else>${knowleageVo.knowleageTitle}</#if></title>
<meta name="keywords" content="${knowleageVo.seoKeyword!}">
<meta name="description" content="${knowleageVo.seoKeydesc!}">
<#else>
<title>知识库</title>
</#if>
</head>
<body>
<p><a href="/">首页</a>　当前栏目：${type!}　<#if key! == "tag"><a href="/knowleage/tag/${keyId!}/1">返回标签</a><#else><a href="/knowleage/index/${keyId!}/1">返回分类</a></#if></p>
<#if knowleageVo??>
<h1>${knowleageVo.knowleageTitle}</h1>
<p>标签：<#list knowleageVo.knowleageTag as t><a href="/knowleage/tag/${t.tagId}/1">${t.tagName}</a><#sep>，</#list></p>
<pre>${knowleageVo.knowleageContent!}</pre>
<#else>
<p>文章不存在或未发布。</p>
</#if>
</body>
</html>
