/*
 * Spring MVC controller under /setting that serves the settings pages and the JSON endpoints
 * behind them: the caller's own profile and password, yearly targets per user, staff management,
 * and bulk import and export of staff through Excel. Every handler starts from getCurrentUser()
 * from BaseController. Permission decisions are either made here from the admin flag and role name
 * or delegated to userService (haveEditRight, haveLookRight) and the batch delete services. JSON
 * handlers report validation and permission failures as Message.error rather than by throwing.
 * importExcel and importProgress share a per-user progress record keyed by MODULE_TYPE and the
 * user id: import refuses while one exists, starts one after parsing, and progress polls it.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.model.ResourceSetVO;
import com.belvinex.biz.crm.model.Target;
import com.belvinex.biz.crm.model.UserImportVO;
import com.belvinex.biz.crm.model.UserTarget;
import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BRole;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.IImportProgressService;
import com.belvinex.biz.crm.service.IResourceSetService;
import com.belvinex.biz.crm.service.IRoleService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IUserTargetService;
import com.belvinex.biz.crm.util.POIExcelUtil;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.vo.DelUserTargetVO;
import com.belvinex.saas.crm.vo.UserExportVO;
import com.belvinex.saas.crm.vo.UserTargetVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/setting")
public class SettingController extends BaseController{

	@Resource
	private IUserService userService;
	
	@Resource
	private IAccountService accountService;
	
	@Resource
	private IUserTargetService userTargetService;
	
	@Resource 
	private IRoleService roleService;
	
	@Resource
	private IImportProgressService importProgressService;
	
	@Resource
	private IResourceSetService resourceSetService;
	
	/**
	 * Progress key shared by importExcel and importProgress; both must use the same value so the
	 * poll finds the run the import started.
	 */
	private static final String MODULE_TYPE = "USER";
	
	@RequestMapping(value = "/personal")
	public String toPersonalPage(Model model)
	{
		// The view learns whether the account already holds a non-empty password.
		model.addAttribute("hasPass", hasPass());

		return "setting/personal";
	}
	
	@RequestMapping(value = "/changePw")
	public String toChangePwPage(Model model)
	{
		model.addAttribute("hasPass", hasPass());
		return "setting/changePw";
	}
	
	@RequestMapping(value = "/target")
	public String toTargetPage()
	{
		return "setting/target";
	}
	
	@RequestMapping(value = "/resource")
	public String toSettingPage(Model model) {
		
		// Fixed option lists offered on the page; the user's current picks are exposed separately
		// under the "Nows" attribute names.
		String[] industryTypes = {"热门行业", "IT互联网行业", "制造行业", "贸易/物流", "建筑/房地产", "金融行业", "服务业", "政府/事业单位", "教育培训行业", "文化传媒行业", "企业服务", "亲朋好友", "其他组织"};
		String[] provinces = {"北京", "广东", "上海", "天津", "重庆", "辽宁", "江苏", "湖北", "四川", "陕西", "河北", "山西", "河南", "吉林", "黑龙江", "内蒙古", "山东", "安徽", "浙江", "福建", "湖南", "广西", "江西", "贵州", "云南", "西藏", "海南", "甘肃", "宁夏", "青海", "新疆", "香港", "澳门", "台湾"};
		
		model.addAttribute("industryTypes", industryTypes);
		model.addAttribute("provinces", provinces);
		
		// Current selections are read per user from the resource settings service.
		ResourceSetVO resourceSet = resourceSetService.getByUser(getCurrentUser());
		model.addAttribute("industryTypeNows", resourceSet.getNewIndustryTypes());
		model.addAttribute("provinceNows", resourceSet.getNewProvinces());
		
		return "resource/setting";
	}
	
	@RequestMapping(value = "/staff")
	public String toStaffPage(){
		BUser curUser = getCurrentUser();
		// Only admins, or users whose role name equals the department manager title exactly, get
		// the staff page; everyone else gets a RuntimeException instead of a view.
		if(curUser.getIsAdmin() || "部门主管".equals(curUser.getRoleName())){
			return "setting/staff";
		}else{
			throw new RuntimeException("用户权限不足");
		}
	}
	
	/**
	 * Loads the account behind the current user and reports true when its password is neither null
	 * nor empty; setPassword uses this to allow a first password only once.
	 */
	private boolean hasPass(){
		BUser curUser = getCurrentUser();
		BAccount account = accountService.getById(curUser.getAccountId());
		String password = account.getPassword();
		if(StringUtils.isEmpty(password)){
			return false;
		}else{
			return true;
		}
	}
	
	@RequestMapping("/getMyInfo")
	@ResponseBody
	public Message getMyInfo(){
		BUser curUser = getCurrentUser();
		return Message.success("success",curUser);	
	}
	
	@RequestMapping(value = "changeMyInfo")
	@ResponseBody
	public Message changeMyInfo(HttpServletRequest request,BUser user) {
		
		// Name is required; email is optional but must pass isVaildEmail when present.
		if(StringUtils.isEmpty(user.getName())){
			return Message.error("姓名不能为空");
		}
		
		if(!StringUtils.isEmpty(user.getEmail())){
			if(!isVaildEmail(user.getEmail())){
				return Message.error("邮箱格式不正确");
			}
		}
		
		BUser curUser = getCurrentUser();
		// Only userId, name and email are copied into a fresh object, so no other field bound from
		// the request reaches the update.
		BUser updUser = new BUser();
		updUser.setUserId(curUser.getUserId());
		updUser.setName(user.getName());
		updUser.setEmail(user.getEmail());
		userService.updateEntitySelective(updUser);
		// Re-reading the saved user and writing it back under the session key keeps the session
		// copy in step with the new name and email.
		curUser = userService.getEntityById(curUser.getUserId());
		
		request.getSession().setAttribute("PC_CURRENT_USER", curUser);
		
		return Message.success("资料修改成功");
	}
	
	@RequestMapping(value = "changePassword")
	@ResponseBody
	public Message changePassword(String oldPassword, String newPassword,
			String checkPassword) {
		
		if(StringUtils.isEmpty(newPassword)){
			return Message.error("新密码为空");
		}
		if(StringUtils.isEmpty(checkPassword)){
			return Message.error("确认密码为空");
		}
		
		// Trimming happens after the emptiness checks; the trimmed values are compared and the
		// trimmed new password is stored, while oldPassword is verified as received.
		newPassword = newPassword.trim();
		checkPassword = checkPassword.trim();
		
		if(!newPassword.equals(checkPassword)){
			return Message.error("两次输入密码不一致");
		}
		
		BUser curUser = getCurrentUser();
		BAccount account = accountService.verifyPasswordById(curUser.getAccountId(), oldPassword);
		// A non-null account from verification is treated as a correct old password; null produces
		// the wrong-password error and nothing is changed.
		if(account!=null){
			accountService.updatePswById(account.getAccountId(), newPassword);
			return Message.success("修改密码成功");
		}else{
			return Message.error("密码不正确，请检查确认");
		}
	}

	@RequestMapping(value = "setPassword")
	@ResponseBody
	public Message setPassword(String password,String checkPassword){
		if(StringUtils.isEmpty(password)){
			return Message.error("密码为空");
		}
		if(StringUtils.isEmpty(checkPassword)){
			return Message.error("确认密码为空");
		}
		
		password = password.trim();
		checkPassword = checkPassword.trim();
		
		if(!password.equals(checkPassword)){
			return Message.error("两次输入密码不一致");
		}
		
		// Refuses once any password exists, so this endpoint only sets a first password; later
		// changes must go through changePassword with the old one.
		if(hasPass()){
			return Message.error("你已经设置过密码");
		}
		
		String accountId = getCurrentUser().getAccountId();
		accountService.updatePswById(accountId, password);
		return Message.success("设置密码成功");
	}
	
	/**
	 * 判断是否是管理员
	 * @return
	 */
	@RequestMapping(value = "/isAdmin")
	@ResponseBody
	public Message isAdmin(){
		
		boolean isAdmin = getCurrentUser().getIsAdmin();
		return Message.success("success",isAdmin);
	}
	
	/**
	 * 查找用户可以查看的目标
	 * @return
	 */
	@RequestMapping(value = "/findTarget")
	@ResponseBody
	public Message findTarget(Pagination page,Integer year){
		BUser curUser = getCurrentUser();
		String userId = curUser.getUserId();
		String companyId = curUser.getCompanyId();
		
		if(year ==null){
			// A missing year falls back to the service's current year.
			year = userTargetService.getYear();
		}
		
		// Scope of visible targets: admins see the whole company, department managers with a
		// non-empty deptId see their department, and everyone else, including a manager without a
		// department, sees only their own.
		if(curUser.getIsAdmin()){
			page = userTargetService.findCompanyTarget(page,year,companyId);
		}else if(!StringUtils.isEmpty(curUser.getDeptId()) && "部门主管".equals(curUser.getRoleName())){
			page = userTargetService.findDeptTarget(page,year,curUser);
		}else{
			page = userTargetService.findUserTarget(page,year, userId);
		}
		return Message.success("success",page);
	}
	
	/**
	 * 查找企业的用户目标的年份
	 * @return
	 */
	@RequestMapping(value = "/findTargetYear")
	@ResponseBody
	public Message findTargetYear(){
		BUser curUser = getCurrentUser();
		String companyId = curUser.getCompanyId();
		
		// Returns both the years that have targets and the current year, so the client can list
		// choices and pick a default.
		Map<String,Object> result = new HashMap<String,Object>();
		List<Integer> yearList = userTargetService.findTargetYear(companyId); 
		Integer curYear = userTargetService.getYear();
		result.put("yearList",yearList);
		result.put("curYear",curYear);
		return Message.success("success",result);
	}
	
	/**
	 * 添加用户目标
	 * @param userTargetVO
	 * @return
	 */
	@RequestMapping(value = "/addUserTarget")
	@ResponseBody
	public Message addUserTarget(@RequestBody UserTargetVO userTargetVO){
		BUser curUser = getCurrentUser();

		// 检查用户
		String userId = userTargetVO.getUser().getUserId();
		BUser user = userService.getById(userId);
		if(userId==null){
			return Message.error("用户不能为空");
		}
		if (user==null) {
			return Message.error("用户不存在");
		}
		
		// Edit right is checked against the user whose targets are being set, with the caller as
		// the actor.
		if(!userService.haveEditRight(userId, curUser)){
			return Message.error("用户权限不足");
		}

		//检查目标数据
		if (!checkTargetList(userTargetVO.getTargetList())) {
			return Message.error("目标格式不正确");	
		}
		
		Integer year = userTargetVO.getYear();
		List<Target> targetList = userTargetVO.getTargetList();
		// The caller is passed as the operator recording the change.
		userTargetService.addUserTarget(year,user,targetList,getCurrentUser());
		return Message.success("设置目标成功");
	}
	
	/**
	 * 判断用户是否已经设置过目标
	 * @param userId
	 * @param year
	 * @return
	 */
	@RequestMapping(value = "/isExistTargets")
	@ResponseBody
	public Message isExistTargets(String userId, Integer year){
		boolean hasTargets = userTargetService.isExistTargets(userId,year);
		return Message.success("success",hasTargets);
	}
	
	/**
	 * 获取用户的任务目标设置数据
	 * @param year 年份
	 * @param userId 用户id
	 * @return
	 */
	@RequestMapping(value = "/getUserTarget")
	@ResponseBody
	public Message getUserTarget(Integer year,String userId){
		BUser curUser = getCurrentUser();
		// Viewing requires the caller's general look right; the specific userId is then checked
		// for existence.
		if(!userService.haveLookRight(curUser)){
			return Message.error("用户权限不足");
		}
		
		if (userId == null) {
			return Message.error("用户不能为空");
		}
		
		BUser user = userService.getById(userId);
		if(user==null){
			return Message.error("用户不存在");
		}
		UserTarget userTarget = userTargetService.getUserTarget(year,userId);
		// The requested year is copied onto the result so the response echoes it.
		userTarget.setYear(year);
		return Message.success("success", userTarget);
	}
	
	/**
	 * 修改任务目标
	 * @param userTargetVO
	 * @return
	 */
	@RequestMapping(value = "/changeUserTarget")
	@ResponseBody
	public Message changeUserTarget(@RequestBody UserTargetVO userTargetVO){
		BUser curUser = getCurrentUser();
		// Same check order as addUserTarget: id present, user exists, edit right, well-formed
		// target list.
		String userId = userTargetVO.getUser().getUserId();
		if (userId == null) {
			return Message.error("用户不能为空");
		}
		BUser user = userService.getById(userId);
		if(user==null){
			return Message.error("用户不存在");
		}
		if(!userService.haveEditRight(userId, curUser)){
			return Message.error("用户权限不足");
		}
		if (!checkTargetList(userTargetVO.getTargetList())) {
			return Message.error("目标格式不正确");			
		}
		
		Integer year = userTargetVO.getYear();
		List<Target> targetList = userTargetVO.getTargetList();
		userTargetService.changeUserTarget(year,user,targetList,getCurrentUser());
		return Message.success("修改任务目标成功");
	}

	/**
	 * Rejects an empty list, any entry with an empty cycle or module type or a target count of
	 * zero or less, and any two entries sharing both module type and cycle. Example: entries
	 * (cycle M, module A, 5) and (cycle M, module A, 3) pass the per-entry checks but fail at i=0,
	 * j=1.
	 */
	private boolean checkTargetList(List<Target> targetList) {
		if (targetList.size()==0) {
			return false;
		}
		int leni = targetList.size(); 
		for (int i = 0; i < leni; i++) {
			Target targeti = targetList.get(i);
			String cycle = targeti.getCycle();
			String moduleType= targeti.getModuleType();
			Integer targetCount= targeti.getTarget();
			if (StringUtils.isEmpty(cycle)||StringUtils.isEmpty(moduleType)||targetCount<=0) {
				return false;
			}
			int lenj = targetList.size();
			// Starting j at i+1 compares each pair once; the check is quadratic in list size.
			for (int j = i+1; j < lenj; j++) {
				Target targetj = targetList.get(j);
				if(moduleType.equals(targetj.getModuleType())&&cycle.equals(targetj.getCycle())){
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * 批量删除成员目标
	 * @param delUserTargetVO
	 * @return
	 */
	@RequestMapping(value = "/deleteBatchUserTarget")
	@ResponseBody
	public Message deleteBatchUserTarget(@RequestBody DelUserTargetVO delUserTargetVO){
		BUser curUser = getCurrentUser();
		boolean result = userTargetService.deleteBatchUserTarget(delUserTargetVO.getYear(),delUserTargetVO.getUserIdList(),curUser);
		// The service applies the permission rules; a false result is reported as the
		// department-only error.
		if(result){
			return Message.success("删除目标成功");
		}else{
			return Message.error("您只能删除自己部门的成员目标");
		}
	}
	
	/**
	 * 查找成员信息
	 * 如果传了deptId则就展示这个部门子部门的所有成员，没有则查询用户公司的所有成员
	 * @return
	 */
	@RequestMapping(value = "/findStaffInfo")
	@ResponseBody
	public Message findStaffInfo(@RequestBody QueryFilters queryFilters, String deptId){
		
		Pagination page = queryFilters.getPage();
		if (page==null) {
			// With no page in the filter body, the first page of 20 rows is used.
			page = new Pagination(1L,20L);
		}
		
		BUser curUser = getCurrentUser();
		// A non-blank deptId selects the department listing; otherwise the caller's company is
		// listed, and a ServiceException from that listing becomes an error message.
		if(StringUtils.isNotBlank(deptId)){
			// 有传部门id	
			page = userService.findByDeptDeep(page, deptId);
		}else{
			try {
				page = userService.findByCompany(page,curUser);
			} catch (ServiceException e) {
				return Message.error(e.getMessage());
			}
		}
		return Message.success("success",page);
	}
	
	/**
	 * 通过企业管理员添加成员
	 * @param user
	 * @return
	 */
	@RequestMapping(value = "/addStaffInfo")
	@ResponseBody
	public Message addStaffInfo(BUser user){
		
		// Name, area code and mobile are required; email is optional but validated when present.
		if (StringUtils.isEmpty(user.getName())) {
			return Message.error("姓名不能为空");
		}
		if (StringUtils.isEmpty(user.getCode())) {
			return Message.error("区号不能为空");
		}
		if (StringUtils.isEmpty(user.getMobile())) {
			return Message.error("手机不能为空");
		}
		
		if(!StringUtils.isEmpty(user.getEmail())){
			if (!isVaildEmail(user.getEmail())) {
				return Message.error("邮箱格式不正确");
			}
		}
		
		BUser curUser = getCurrentUser();
		try {
			userService.addUserByAdmin(user,curUser);
		} catch (AppleException e) {
			// An AppleException with code REPEAT is reported as a duplicate mobile number; any
			// other code passes its own message through.
			if("REPEAT".equals(e.getCode())){
				return Message.error("手机号已存在");
			}
			return Message.error(e.getMessage());
		}
		return Message.success("添加成员成功");
	}
	
	/**
	 * 获取要修改成员的信息
	 * 包括用户信息以及可选角色列表
	 * @param userId
	 * @return
	 */
	@RequestMapping(value = "/getStaffEditInfo")
	@ResponseBody
	public Message getStaffEditInfo(String userId){
		BUser curUser = getCurrentUser();
		BUser editedUser = userService.getById(userId);
		String companyId = curUser.getCompanyId();
		// The edited user must exist and belong to the caller's company, otherwise nothing about
		// them is returned.
		if (editedUser == null || !companyId.equals(editedUser.getCompanyId())) {
			return Message.error("用户权限不足");
		}
		Map<String,Object> result = new HashMap<String,Object>();
		
		//拥有的角色权限
		List<BRole> roleList = new ArrayList<BRole>();
		
		//用户没有编辑自己的权力,编辑其他人是有要求的
		if(!StringUtils.equals(userId, curUser.getUserId())){
			if(userService.haveEditRight(userId, curUser)){
				//有编辑权限,可以编辑该成员
				result.put("canEdit", true);
			}else{
				//没有编辑权限,无法编辑该成员的信息
				result.put("canEdit", false);
			}
		}else{
			result.put("canEdit", false);
		}
		
		// Role choices: admins get every company role, department managers get the manager role
		// plus the default role, and others only the default role.
		if(curUser.getIsAdmin()){
			roleList = roleService.findCompanyRole(companyId);
		}else{
			boolean flag = userService.isDeptManager(curUser);
			if(flag){
				roleList.add(roleService.getDeptManagerRole(companyId));
				roleList.add(roleService.getDefaultRole(companyId));
			}else{
				roleList.add(roleService.getDefaultRole(companyId));
			}
		}
		
		result.put("user", editedUser);
		result.put("roleList", roleList);
		
		return Message.success("success",result);
	}
	
	/**
	 * 修改成员资料
	 * @param user
	 * @return
	 */
	@RequestMapping(value = "/changeStaffInfo")
	@ResponseBody
	public Message changeStaffInfo(BUser user){
		
		if (StringUtils.isEmpty(user.getName())) {
			return Message.error("姓名不能为空");
		}
		
		if(!StringUtils.isEmpty(user.getEmail())){
			if (!isVaildEmail(user.getEmail())) {
				return Message.error("邮箱格式不正确");
			}
		}
		
		BUser curUser = getCurrentUser();
		String editedUserId = user.getUserId();
		// Edit right is checked for the userId bound from the form; unlike changeMyInfo, the bound
		// object itself is passed to userService.update.
		if(!userService.haveEditRight(editedUserId, curUser)){
			return Message.error("用户权限不足");
		}
		userService.update(user);
		return Message.success("修改成员信息成功");
	}
	
	/**
	 * 删除成员
	 * @param userIdList
	 * @return
	 */
	@RequestMapping(value = "/deleteBatchUser")
	@ResponseBody
	public Message deleteBatchUser(@RequestBody List<String> userIdList){
		BUser curUser = getCurrentUser();
		boolean result = userService.deleteBatchUser(userIdList,curUser);
		// The service enforces the deletion rules; false maps to the message about not deleting
		// yourself and only deleting members of your own department.
		if(result){
			return Message.success("删除成员成功");
		}else{
			return Message.error("删除失败，请不要删除自己，只允许删除本部门的成员");
		}
	}

	/**
	 * 查询用户公司的角色
	 * @return
	 */
	@RequestMapping(value = "/findCompanyRole")
	@ResponseBody
	public Message findCompanyRole(){
		BUser curUser = getCurrentUser();
		List<BRole> roleList = new ArrayList<BRole>();
		// Admins get all company roles and others only the default role; unlike getStaffEditInfo,
		// department managers are not offered the manager role here.
		if(curUser.getIsAdmin()){
			roleList = roleService.findCompanyRole(curUser.getCompanyId());
		}else{
			BRole role = roleService.getDefaultRole(curUser.getCompanyId());
			roleList.add(role);
		}
		return Message.success("success",roleList);
	}
	
	private boolean isVaildEmail(String email){
		if(StringUtils.isEmpty(email)){
			return false;
		}
		// String.matches needs the whole string to match: a word run with optional -, + or .
		// segments, then @, a domain of word runs joined by - or ., a dot and a final word run.
		// Example: "a.b@x-y.com" matches as "a" ".b" "@" "x" "-y" ".com".
		String emailCheck = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		return email.matches(emailCheck);
	}
	
	/**
	 * 	下载一个成员信息导入的模板Excel
	 * 	供管理员批量导入员工信息
	 * @param response
	 */
	@RequestMapping(value = "/downloadTemplate")
	public void downloadTemplate(HttpServletResponse response){
		// Template directory comes from the template_path property, and the fixed file name is
		// appended.
		String path = PropertyConfigurer.getString("template_path", "");
		File template = new File(path+"/user_template.xls");
		InputStream in = null;
		OutputStream out = null;
		if(template.exists()){
			try {
				in =new FileInputStream(template);
				out =response.getOutputStream();
				String filename = "user_template.xls";
				// Sent as an attachment with a URL-encoded file name so the browser saves it
				// rather than displaying it.
				response.setHeader("content-disposition","attachment;filename="+ URLEncoder.encode(filename,"UTF-8"));   
				byte buffer[] = new byte[1024];
				int len = 0;
				// Copies in 1024-byte chunks until read returns -1 at end of file.
				while ((len = in.read(buffer)) != -1)
				{
				    out.write(buffer, 0, len);
				}
				// Returning inside the try still runs the finally block, which closes the input
				// stream; any failure is only logged.
				return;
			} catch (Exception e) {
				log.error(e.getMessage());
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}
		}else{
			// A missing template is only logged, leaving the response with no body.
			log.error("模板文件不存在");
		}		
	}
	
	/**
	 * 用户导入Excel
	 * @param response
	 * @param importFile		导入文件
	 * @return
	 */
	@RequestMapping(value = "/importExcel")
	@ResponseBody
	public Message importExcel(HttpServletResponse response,MultipartFile importFile) throws IOException{
		
		BUser curUser = getCurrentUser();
		// Checks run in order: a file was bound, its name and size pass checkImportFile, and no
		// import is already running for this user.
		if(importFile == null){
			return Message.error("文件上传失败");
		}
		
		if(!checkImportFile(importFile)){
			return Message.error("上传文件格式不正确");
		}
		
		if(importProgressService.isExistProgress(MODULE_TYPE, curUser.getUserId())){
			return Message.error("你正在导入客户信息，赤狐只能同时处理一个文件，请稍后重试");
		}
		
		response.setContentType("text/plain;charset=UTF-8"); 
		
		Map<String,String> fieldMap = new HashMap<String,String>();
		// Keys are the template's column header texts and values the UserImportVO properties they
		// fill.
		fieldMap.put("姓名（必填）", "name");
		fieldMap.put("区号（不填则默认为+86）", "areaCode");
		fieldMap.put("手机号（必填）", "mobile");
		fieldMap.put("部门（格式：行政部\\员工福利部）", "department");
		fieldMap.put("角色", "roleName");
		fieldMap.put("邮箱", "email");
		
		List<UserImportVO> userList = null;
		// The same beginRowNum goes to the parser and to importUser, so both count rows from one
		// base.
		int beginRowNum = 1;
		
		// 验证上传的文件是否符合验证规则
		try {
			userList=POIExcelUtil.excelToList(importFile.getInputStream(), 0, beginRowNum, UserImportVO.class, fieldMap);
		} catch (ServiceException e) {
			// NO_DATA is matched against the exception message while ERROR_FIELD is matched
			// against its code; anything else gets a generic failure.
			if("NO_DATA".equals(e.getMessage())){
				return Message.error(e.getMessage());
			}
			if("ERROR_FIELD".equals(e.getCode())){
				return Message.error("导入文件与模板字段不一致，请先下载模板按照模板制作导入文件");
			}
			return Message.error("客户信息导入失败");
		}
		
		// The progress record is started only after parsing succeeds, so a rejected file leaves
		// nothing that would block a retry.
		importProgressService.startProgress(MODULE_TYPE, curUser.getUserId());
		userService.importUser(curUser,userList,beginRowNum);
		return Message.success("success");
	}
	
	/**
	 * 查看导入成员Excel的进度
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importProgress")
	@ResponseBody
	public Message importProgress(HttpServletResponse response){
		
		BUser curUser = getCurrentUser();
		response.setContentType("text/plain;charset=UTF-8"); 
		// Returns whatever progress is stored under the same key importExcel started.
		return Message.success("success",importProgressService.getProgress(MODULE_TYPE, curUser.getUserId()));
	}
	
	/**
	 * 检查上传的Excel用户文件
	 * @param importFile
	 * @return
	 */
	private boolean checkImportFile(MultipartFile importFile){
		String fileName = importFile.getOriginalFilename();
		long size = importFile.getSize();
		if(StringUtils.isEmpty(fileName) || size == 0){
			return false;
		}
		// 10485760 bytes is 10 × 1024 × 1024, so files above 10 MiB are rejected.
		if(size > 10485760){
			return false;
		}
		// The suffix check is case sensitive, so "staff.XLS" is rejected while "staff.xls" passes.
		if (fileName.endsWith(".csv") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 导出Excel用户(根据用户可查看的权限)
	 * @param response
	 */
	@RequestMapping(value = "/exportExcel")
	public void exportExcel(HttpServletResponse response) throws IOException{
		
		BUser curUser = getCurrentUser();
		
		boolean haveLook = userService.haveLookRight(curUser);
		// Without look right, a plain message is written as HTML instead of a file.
		if(!haveLook){
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().println("用户权限不足");
			return;
		}
		
		List<BUser> userList = userService.findAll(curUser);

		// LinkedHashMap yields entries in insertion order; keys are export property names and
		// values the column headers, the reverse of the import map's layout.
		LinkedHashMap<String,String> fieldMap = new LinkedHashMap<String,String>();
		fieldMap.put("name", "姓名");
		fieldMap.put("mobile", "手机");
		fieldMap.put("email", "邮箱");
		fieldMap.put("department", "部门");
		fieldMap.put("roleName", "角色");
		fieldMap.put("statusValue", "状态");
		fieldMap.put("loginTime", "最近登录时间");
		
		try {
			POIExcelUtil.listToExcel(transferToVOList(userList), fieldMap,"成员信息", response);
		} catch (ServiceException e) {
			log.error(e.getMessage());
		}

	}
	
	/**
	 * 转换VO
	 * @param user
	 * @return
	 */
	private UserExportVO transferToVO(BUser user){
		UserExportVO userVO = new UserExportVO();
		BeanUtils.copyProperties(user, userVO);
		// Mobile is exported as area code followed by the number, e.g. code "+86" and mobile
		// "1234" give "+861234".
		userVO.setMobile(userVO.getCode()+userVO.getMobile());
		// Status 1 is labelled disabled; any other value is labelled enabled.
		if(user.getStatus()==1){
			userVO.setStatusValue("禁用");
		}else{
			userVO.setStatusValue("启用");
		}
		return userVO;
	}
	
	/**
	 * List转换
	 * @param userList
	 * @return
	 */
	private List<UserExportVO> transferToVOList(List<BUser> userList){
		// Conversion keeps the order of userList, one export row per user.
		List<UserExportVO> voList = new ArrayList<UserExportVO>();
		for (BUser user:userList) {
			voList.add(transferToVO(user));
		}
		return voList;
	}
}
