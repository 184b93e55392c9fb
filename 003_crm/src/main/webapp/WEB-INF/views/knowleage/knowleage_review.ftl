<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>知识预览</title>
</head>
<body>
<p><a href="/knowleage">返回知识库</a></p>
<#if knowleageVo??>
<h1>${knowleageVo.knowleageTitle!}</h1>
<p>${(knowleageVo.isRelease!false)?then('已发布', '未发布')}　编号 ${knowleageVo.knowleageId}　分类 ${knowleageVo.categoryId!}　作者 ${knowleageVo.createName!}　<a href="/knowleage/edit?knowleageId=${knowleageVo.knowleageId}">修改</a></p>
<p>标签：<#list knowleageVo.knowleageTag as t>${t.tagName}<#sep>，</#list></p>
<p>SEO标题：${knowleageVo.seoTitle!}　SEO关键字：${knowleageVo.seoKeyword!}　SEO描述：${knowleageVo.seoKeydesc!}</p>
<pre>${knowleageVo.knowleageContent!}</pre>
<#else>
<p>知识不存在。</p>
</#if>
</body>
</html>
