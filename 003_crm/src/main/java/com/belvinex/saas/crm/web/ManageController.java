/*
 * Manages admin accounts: it renders the manage view, lists admin users page by page, and creates
 * a new admin after required-field and duplicate checks.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.service.IAdminUserService;
import com.belvinex.saas.crm.common.web.BaseController;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/manage")
public class ManageController extends BaseController{
	
	@Resource
	private IAdminUserService adminUserService;
	
	@RequestMapping
	public String index() {
		
		return "/manage/manage";
	}
	
	@RequestMapping("/findAdminUser")
	@ResponseBody
	public Message findAdminUser() {
		Pagination page = getPage(request);
		page = adminUserService.findAdminUser(page);
		return Message.success("success",page);
	}
	
	@RequestMapping("/addAdmin")
	@ResponseBody
	public Message addAdmin(AdminUser user) {
		// Account, password and name must all be non-empty, checked in that order, before the
		// username lookup runs.
		if(StringUtils.isEmpty(user.getUserName())) {
			return Message.error("账号不能为空");
		}
		if(StringUtils.isEmpty(user.getPassword())) {
			return Message.error("密码不能为空");
		}
		if(StringUtils.isEmpty(user.getName())) {
			return Message.error("姓名不能为空");
		}
		// A non-null result means the username is already taken, so the account is rejected rather
		// than added a second time.
		AdminUser u = adminUserService.getByUserName(user.getUserName());
		if(u != null) {
			return Message.error("该账号已存在");
		}
		adminUserService.addEntity(user);
		return Message.success();
	}
	
}
