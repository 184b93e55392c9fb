<#ftl output_format="HTML">
<#assign vo = knowleageVO!{}>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><#if knowleageVO??>修改知识<#else>添加知识</#if></title>
</head>
<body>
<h1><#if knowleageVO??>修改知识<#else>添加知识</#if></h1>
<p><a href="/knowleage">返回知识库</a><#if knowleageVO??> <a href="/knowleage/review/${vo.knowleageId}">预览</a></#if></p>
<#if tags??><p>已有标签：<#list tags as tag>${tag.tagName}<#sep>，</#list></p></#if>
<form method="post" action="<#if knowleageVO??>/knowleage/edit_submit<#else>/knowleage/add_submit</#if>">
<#if knowleageVO??><input type="hidden" name="knowleageId" value="${vo.knowleageId}"></#if>
<p>标题 <input name="knowleageTitle" value="${vo.knowleageTitle!}" maxlength="60"></p>
<p>分类编号 <input name="categoryId" value="${vo.categoryId!}"></p>
<p>标签（以英文逗号 , 分隔，1到9个） <input name="knowleageTag" required pattern="\s*[^,\s][^,]*(,\s*[^,\s][^,]*)*" value="<#list vo.knowleageTag![] as t>${t.tagName}<#sep>,</#list>"></p>
<p>排序 <input name="sort" value="${vo.sort!((maxSort!0) + 1)}"> 状态 <select name="isRelease"><option value="0">未发布</option><option value="1"<#if vo.isRelease!false> selected</#if>>发布</option></select></p>
<p>SEO标题 <input name="seoTitle" value="${vo.seoTitle!}" maxlength="60"></p>
<p>SEO关键字 <input name="seoKeyword" value="${vo.seoKeyword!}" maxlength="120"></p>
<p>SEO描述 <textarea name="seoKeydesc" maxlength="300">${vo.seoKeydesc!}</textarea></p>
<p>内容<br><textarea name="knowleageContent" rows="15" cols="80">${vo.knowleageContent!}</textarea></p>
<p><button>保存</button></p>
</form>
</body>
</html>
