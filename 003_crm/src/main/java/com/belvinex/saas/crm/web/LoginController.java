/*
 * Handles admin sign-in: it renders the login page, checks a username and password through
 * IAdminUserService, stores the matching user in the HTTP session under ADMIN_USER, and
 * invalidates the session on exit.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.service.IAdminUserService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;

import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/login")
public class LoginController extends BaseController{
	
	@Resource
	private IAdminUserService adminUserService;
	
	@RequestMapping()
	public String toLoginPage() {
		return "login/login_main";
	}
	
	@RequestMapping("doLogin")
	@ResponseBody
	public Message login(String userName,String password) {
		// Both fields must be non-empty before the service is queried; a null result means no
		// matching user and yields a login error.
		if(!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
			AdminUser user = adminUserService.getByUserNameAndPassword(userName, password);
			if(user == null) { 
				return Message.error("用户名或密码错误");
			}
			session.setAttribute("ADMIN_USER", user);
			// 3600*10 keeps an idle session alive for 36000 seconds, that is ten hours.
			session.setMaxInactiveInterval(3600*10);
			return Message.success();
		} else {
			return Message.error("用户名和密码不能为空");
		}
	}
	
	@RequestMapping("exit")
	public String exit() {
		session.invalidate();
		return "login/login_main";
	}
	
	@InitBinder  
	public void initBinder(WebDataBinder binder) {  
	    // Strict parsing rejects values such as month 13 instead of rolling them over, and the
	    // true flag lets an empty field bind as a null Date.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	    dateFormat.setLenient(false);  
	    binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));  
	} 

	
	
	
}
