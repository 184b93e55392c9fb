<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>成员管理</title>
</head>
<body>
<h1>成员管理</h1>
<p><a href="/setting/findCompanyRole">角色</a> <a href="/department/getDeptTree">部门</a> <a href="/setting/downloadTemplate">下载导入模板</a> <a href="/setting/exportExcel">导出成员</a> <a href="/setting/importProgress">导入进度</a></p>
<form method="post" action="/setting/addStaffInfo"><p>姓名 <input name="name"> 区号 <input name="code" value="86"> 手机 <input name="mobile"> 邮箱 <input name="email"> 角色编号 <input name="roleId"> 部门编号 <input name="deptId"> <button>添加成员</button></p></form>
<form method="post" action="/setting/importExcel" enctype="multipart/form-data"><p><input type="file" name="importFile"> <button>导入成员</button></p></form>
<form method="post" action="/department/addDept"><p>上级部门编号 <input name="parentId"> 部门名称 <input name="name"> <button>添加部门</button></p></form>
</body>
</html>
