<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>情人节图片</title>
</head>
<body>
<h1>情人节图片</h1>
<form method="post" action="/action/valentine/result">
<p>活动内容（底图 image_name、文字 fontStr、位置 x/y、字号 font_size、字体 font_family、颜色 font_color、type 为 4 时竖排、有 is_create 时生成图片）</p>
<p><textarea name="actionData" rows="4" cols="80">{"image_name":"blank.jpg","fontStr":"我爱你","x":"40","y":"160","font_size":"36","font_family":"SansSerif","font_color":"#CC0033","type":"1","is_create":"1"}</textarea></p>
<p><button>生成</button></p>
</form>
<form method="get" action="/action/valentine/getInfo"><p>活动编号 <input name="actionLogId"> <button>查看</button></p></form>
</body>
</html>
