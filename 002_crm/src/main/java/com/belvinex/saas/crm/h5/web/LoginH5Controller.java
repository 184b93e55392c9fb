/*
 * Serves the mobile login, registration and password-reset pages and their JSON steps. A phone
 * (area code plus number) is first proven by password in verifyPassword or by SMS code in
 * verifyAuthenticode, which store SESSION_MOBILE_CODE and SESSION_MOBILE. hasManyCompanys,
 * getCompanySelect, chooseCompany and reg read those attributes, so one of the two checks must run
 * first in the same session. Password reset works the same way: findBackPasswordSubmit stores
 * SESSION_CHANGE_PASS_* and passwordChangeSubmit requires a match. Sign-in itself, referer checks,
 * image verification and login logs are handed to LoginHelper.
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.biz.message.service.SmsCaptchaService;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.LogVisit;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.ICaptchaService;
import com.belvinex.biz.crm.service.ILogVisitService;
import com.belvinex.biz.crm.service.ITempService;
import com.belvinex.biz.crm.service.IUserLoginLogService;
import com.belvinex.biz.crm.service.IUserProgramService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.saas.crm.common.util.CookieUtil;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every mapping below sits under /h5/login; the class holds no per-request state, and all flow
 * state lives in the HttpSession and cookies.
 */
@Controller  
@RequestMapping("/h5/login")
public class LoginH5Controller extends BaseController {
	
	@Resource
	private IUserService userService;
	@Resource
	private IAccountService accountService;
	@Resource
	private IUserProgramService userProgramService;
	@Resource
	private SmsCaptchaService smsCaptchaService;
	@Resource
	private ILogVisitService logVisitService;
	@Resource
	private ITempService tempService;
	@Resource
	private IUserLoginLogService userLoginLogService;
	
	/**
	 * Does the referer checks, writes the logged-in user into the session and cookies, runs the
	 * image check and records login logs.
	 */
	@Resource
	private LoginHelper loginHelper;
	/**
	 * Sends and checks SMS codes; every call here passes "saas" as the first argument together
	 * with the area code and phone.
	 */
	@Resource
	private ICaptchaService captchaService;
	
	/**
	 * Auto-login is tried only when the referer is one of the listed entry paths; if COOKIE_USERID
	 * does not log in, control falls through and the normal login page is shown.
	 */
	@RequestMapping
	public String toLoginPage(HttpServletRequest request, HttpSession session, HttpServletResponse response,Model model) {
		String[] sources = {"/","/belvinex","/ingdan","/biz","/baidu"};
		boolean isReferer = loginHelper.isReferer(request,sources);
		if (isReferer) {
			String userId = CookieUtil.getCookie(request, "COOKIE_USERID");
			boolean result = loginHelper.login(session, response, userId);
			if(result){
				return "redirect:/h5/home/index";
			}
		}
		// The last phone and area code come from cookies so the form can be prefilled;
		// passwordChangeSubmit is one place that writes COOKIE_MOBILE.
		String mobile = CookieUtil.getCookie(request, "COOKIE_MOBILE");
		String code = CookieUtil.getCookie(request, "COOKIE_MOBILE_CODE");
		model.addAttribute("lastLoginMobile", mobile);
		model.addAttribute("code", code);
		// The flag defaults to 0 when the property is absent; getAuthenticode reads the same
		// property to decide whether the image check runs.
		model.addAttribute("isGeetestVerify",PropertyConfigurer.getInteger("is.geetest.verify", 0));
		return "h5/login/index";
	}
	
	@RequestMapping("/demo")
	public String demoLogin(HttpSession session, HttpServletResponse response) {
		// An empty default means no demo user is configured, so the request just falls back to the
		// login page.
		String userId = PropertyConfigurer.getString("demo_login_userId", "");
		
		if(StringUtils.isNotEmpty(userId)){
			boolean result = loginHelper.login(session, response, userId);
			if(result){
				return "redirect:/h5/home/index";
			}
		}
		return "h5/login/index";
	}
	
	@RequestMapping(value="/mobileSubmit")
	@ResponseBody
	public Message mobileSubmit(HttpServletRequest request, String code,@RequestParam("phone") String mobile){
		// Only calls coming from the login page are answered; any other referer gets an error and
		// a warning with the referer logged.
		boolean isReferer = loginHelper.isReferer(request, "/h5/login");
		if(!isReferer){
			log.warn("非法访问,refererURI:{}", loginHelper.getReferer(request));
			return Message.error("非法请求");
		}
		if (StringUtils.isEmpty(code)|| StringUtils.isEmpty(mobile)) {
			return Message.error("区号或手机号为空");
		}
		code = code.trim();
		mobile = mobile.trim();
		
		// The reply tells the page which step comes next. For example, a registered phone whose
		// account has an empty password gives {registed:true, hasPassword:false}, and an unknown
		// phone gives {registed:false} only.
		boolean isValid = accountService.verifyMobile(code, mobile);
		Map<String, Boolean> result = new HashMap<String,Boolean>();
		if(isValid){
			// Relies on getByMobile returning the account whenever verifyMobile succeeded.
			BAccount account = accountService.getByMobile(code, mobile);
			result.put("registed", true);
			if(!StringUtils.isEmpty(account.getPassword())){
				result.put("hasPassword", true);
			}else{
				result.put("hasPassword", false);
			}
		}else{
			result.put("registed", false);
		}
		return Message.success("success", result);
	}
	
	@RequestMapping(value="/verifyPassword")
	@ResponseBody
	public Message verifyPassword(HttpSession session, HttpServletRequest request, String code,@RequestParam("phone") String mobile, String password,boolean autoLogin){
		boolean isReferer = loginHelper.isReferer(request, "/h5/login");
		if(!isReferer){
			log.warn("非法访问,refererURI:{}", loginHelper.getReferer(request));
			return Message.error("非法请求");
		}
		if (StringUtils.isEmpty(code)|| StringUtils.isEmpty(mobile)) {
			return Message.error("区号或手机号为空");
		}
		if (StringUtils.isEmpty(password)) {
			return Message.error("密码为空");
		}
		mobile = mobile.trim();
		password = password.trim();
		// A null account means the password did not match; only a match stores the phone and
		// autoLogin flag in the session for the later company and registration steps.
		BAccount account = accountService.verifyPasswordByMobile(code, mobile, password);
		Map<String, Object> result = new HashMap<String,Object>();
		if(account!=null){
			result.put("isRight", true);
			session.setAttribute("SESSION_MOBILE_CODE", code);
			session.setAttribute("SESSION_MOBILE", mobile);
			//session中放入是否自动登陆数据
			session.setAttribute("SESSION_AUTO_LOGIN", autoLogin);
		}else{
			result.put("isRight", false);
		}
		return Message.success("success", result);
	}
	
	
	@RequestMapping(value="/hasManyCompanys")
	@ResponseBody
	public Message hasManyCompanys(HttpSession session,HttpServletResponse response){
		// Both values must have been stored by an earlier password or SMS check in this session.
		String code = (String) session.getAttribute("SESSION_MOBILE_CODE");
		String mobile = (String) session.getAttribute("SESSION_MOBILE");
		if (StringUtils.isEmpty(code)|| StringUtils.isEmpty(mobile)) {
			return Message.error("区号或手机号码为空");
		}
		
		BAccount account = accountService.getByMobile(code, mobile);
		if(account==null){
			return Message.error("账号不存在");
		}
		
		String accountId = account.getAccountId();
		List<BUser> userList = userService.findVaildUser(accountId);
		Map<String, Object> result = new HashMap<String,Object>();
		// Exactly one valid user logs in at once. Zero or several users (for example 0 or 3) both
		// answer hasManyCompanys:true with the accountId, so the page moves on to company
		// selection.
		if(userList.size()==1){
			result.put("hasManyCompanys", false);
			BUser user = userList.get(0);
			loginHelper.login(session, response, user);
		}else{
			result.put("hasManyCompanys", true);
			result.put("accountId", accountId);
		}
		return Message.success("success", result);
	}
	
	
	@RequestMapping("/getCompanySelect")
	@ResponseBody
	public Map<String,Object> getCompanySelect(HttpSession session,Model model,String accountId){
		Map<String,Object> result = new HashMap<String,Object>();
		// 只能查看本会话验证过的账号
		BAccount account = accountService.getByMobile((String) session.getAttribute("SESSION_MOBILE_CODE"), (String) session.getAttribute("SESSION_MOBILE"));
		if(StringUtils.isNotBlank(accountId) && account != null && accountId.equals(account.getAccountId())){
			List<BUser> userList = userService.findVaildUser(accountId);
			BUser lastLoginUser = userService.getLastLoginUser(accountId);
			
			result.put("lastLoginUser", lastLoginUser);
			result.put("userList", userList);
		}
		return result;
	}
	
	
	@RequestMapping(value="/getAuthenticode")
	@ResponseBody
	public Message getAuthenticode(HttpServletRequest request,HttpServletResponse response,String code,@RequestParam("phone") String mobile){
		// Codes may be requested only from the login, forgot-password, registration and invite
		// pages.
		String[] sources = {"/h5/login","/h5/login/forget","/h5/login/toReg","/h5/user/invite"};
		boolean isReferer = loginHelper.isReferer(request, sources);
		if(!isReferer){
			log.warn("非法访问,refererURI:{}", loginHelper.getReferer(request));
			return Message.error("非法请求");
		}
		if (StringUtils.isEmpty(code)|| StringUtils.isEmpty(mobile)) {
			return Message.error("区号或手机号为空");
		}
		code = code.trim();
		mobile = mobile.trim();
		
		int isGeetestVerify = PropertyConfigurer.getInteger("is.geetest.verify", 0);
		try {
			// With the flag set to 1 the image check must pass before any SMS is sent; a failure
			// returns without calling the captcha service.
			if(isGeetestVerify == 1){//判断是否需要点触验证,1需要，0不需要
				if(!loginHelper.geetestVerify(request,response)){
					return Message.error("图片验证失败");
				}
			}
			captchaService.sendCapthcha("saas", code, mobile);
		} catch (AppleException e) {
			log.info(e.getCode());
			// The service reports rate limiting through the CAPTCHA_INTERVAL code, which is turned
			// into the once-a-minute message; every other failure gets a generic send-failed
			// message.
			if("CAPTCHA_INTERVAL".equals(e.getCode())){
				return Message.error("一分钟内只能发送一次");
			}
			return Message.error("发送验证码失败");
		} catch (Exception e) {
			return Message.error("发送验证码失败");
		}
		return Message.success("验证码发送成功");
	}
	
	
	@RequestMapping(value="/verifyAuthenticode")
	@ResponseBody
	public Message verifyAuthenticode(HttpSession session,HttpServletRequest request,String code,@RequestParam("phone") String mobile,String authenticode,boolean autoLogin){
		if (StringUtils.isEmpty(code)|| StringUtils.isEmpty(mobile)) {
			return Message.error("区号或手机号为空");
		}
		if (StringUtils.isEmpty(authenticode)) {
			return Message.error("验证码为空");
		}
		mobile = mobile.trim();
		authenticode = authenticode.trim();
		Map<String, Object> result = new HashMap<String,Object>();
		// A correct code stores the phone and autoLogin flag just as verifyPassword does. A wrong
		// code removes SESSION_MOBILE, so later steps fail their empty-phone check until a new
		// check succeeds.
		if(captchaService.checkCaptcha("saas", code, mobile, authenticode)){
			session.setAttribute("SESSION_MOBILE_CODE", code);
			session.setAttribute("SESSION_MOBILE", mobile);
			//session中放入是否自动登陆数据
			session.setAttribute("SESSION_AUTO_LOGIN", autoLogin);
			result.put("isRight", true);
		}else{
			session.removeAttribute("SESSION_MOBILE");
			result.put("isRight", false);
		}
		return Message.success("success", result);
	}
	
	
	@RequestMapping(value="/chooseCompany")
	@ResponseBody
	public Message chooseCompany(HttpSession session,HttpServletRequest request,HttpServletResponse response,String userId){
		if(StringUtils.isEmpty(userId)){
			return Message.error("用户编号为空");
		}
		// Looks up the chosen user and the account behind the session phone; login happens only
		// when the user belongs to that account.
		BUser user = userService.getEntityById(userId.trim());
		String code = (String) session.getAttribute("SESSION_MOBILE_CODE");
		String mobile = (String) session.getAttribute("SESSION_MOBILE");
		BAccount account = accountService.getByMobile(code, mobile);
		String accountId = account.getAccountId();
		if(user.getAccountId().equals(accountId)){
			// The session login comes before the login log, and both happen only on the matching
			// branch.
			loginHelper.login(session, response, user);
			
			loginHelper.addLoginLog(user, request);
				
			return Message.success();
		}else{
			return Message.error("验证的手机号与登录团队不一致");
		}
	}
	
	
	@RequestMapping("/forget")
	public String toForgetPage(Model model,String code ,@RequestParam("phone") String mobile){
		// wholeMobile is plain concatenation; for example code "86" and phone "12345" give
		// "8612345".
		model.addAttribute("wholeMobile",code + mobile);
		model.addAttribute("code",code);
		model.addAttribute("mobile", mobile);
		model.addAttribute("isGeetestVerify",PropertyConfigurer.getInteger("is.geetest.verify", 0));
		return "/h5/login/forget";
	}
	
	
	@RequestMapping("/findBackPasswordSubmit")
	@ResponseBody
	public Message findBackPasswordSubmit(HttpSession session,String code,@RequestParam("phone") String mobile,String authenticode){
		if (StringUtils.isEmpty(code)|| StringUtils.isEmpty(mobile)) {
			return Message.error("区号或手机号为空");
		}
		
		if (StringUtils.isEmpty(authenticode)) {
			return Message.error("验证码为空");
		}
		Map<String, Object> result = new HashMap<String,Object>();
		// A correct code stores the phone and code under separate reset keys. passwordChangeSubmit
		// later requires the submitted pair to equal them exactly.
		if(captchaService.checkCaptcha("saas", code, mobile, authenticode)){
			session.setAttribute("SESSION_CHANGE_PASS_MOBILE", mobile);
			session.setAttribute("SESSION_CHANGE_PASS_CODE", code);
			result.put("isRight", true);
		}else{
			result.put("isRight", false);
		}
		return Message.success("success", result);
	}
	
	
	@RequestMapping("/passwordChangeSubmit")
	@ResponseBody
	public Message passwordChangeSubmit(HttpServletRequest request,HttpServletResponse response,String code,@RequestParam("phone") String mobile,String newPassword,String checkPassword){
		
		HttpSession session = request.getSession();
		if (StringUtils.isEmpty(code)|| StringUtils.isEmpty(mobile)) {
			return Message.error("区号或手机号为空");
		}
		
		if (StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(checkPassword)) {
			return Message.error("密码为空");
		}
		// The phone and code must equal the values stored by findBackPasswordSubmit in this
		// session; otherwise no password is changed.
		if(!mobile.equals(session.getAttribute("SESSION_CHANGE_PASS_MOBILE")) || !code.equals(session.getAttribute("SESSION_CHANGE_PASS_CODE"))){
			return Message.error("两次输入手机号不一致");
		}
		if(!newPassword.equals(checkPassword)){
			return Message.error("两次输入的密码不一致，请检查确认后重新输入");
		}
		// After the update, the reset phone key is removed and the account's phone is saved in
		// COOKIE_MOBILE, so toLoginPage prefills it next time.
		accountService.updatePswByMobile(code, mobile, newPassword);
		session.removeAttribute("SESSION_CHANGE_PASS_MOBILE");
		
		BAccount account = accountService.getByMobile(code, mobile);
		CookieUtil.saveCookie(response, "COOKIE_MOBILE", account.getMobile());
		
		return Message.success();
	}
	
	@RequestMapping("/saveLogVisit")
	@ResponseBody
	public void saveLogVisit(HttpSession session,HttpServletRequest request,LogVisit logVisit){
		// Server-side fields overwrite whatever the client bound: IP, session id, the raw Cookie
		// header and the User-Agent.
		logVisit.setIp(loginHelper.getRemoteHost(request));
		logVisit.setSessionid(session.getId());
		logVisit.setUserCookie(request.getHeader("Cookie"));
		logVisit.setUserAgent(request.getHeader("User-Agent"));
		
		try {
			//搜索字符解码
			if(StringUtils.isNotEmpty(logVisit.getRefferKeywords())){
				// The referrer keywords are kept as sent, and a UTF-8 URL-decoded copy goes into
				// decodeKeywords.
				logVisit.setDecodeKeywords(URLDecoder.decode(logVisit.getRefferKeywords(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(logVisit.getTimeIn()!=null){
			logVisit.setTimeIn(new Date());
		}
		
		if(logVisit.getTimeOut()!=null){
			logVisit.setTimeOut(new Date());
		}
		
		logVisitService.addEntity(logVisit);
	}
	
	
	
	@RequestMapping("/toReg")
	public String toReg(Model model,String code,String phone){
		// Only prefills the registration form; the phone is bound from the "phone" parameter but
		// exposed to the view as "mobile".
		model.addAttribute("code", code);
		model.addAttribute("mobile", phone);
		model.addAttribute("isGeetestVerify",PropertyConfigurer.getInteger("is.geetest.verify", 0));
		return "/h5/login/reg";
	}
	
	
	/**
	 * 验证码登录注册
	 */
	@RequestMapping("/reg")
	@ResponseBody
	public Message reg(HttpSession session,HttpServletRequest request,HttpServletResponse response,Model model,String companyName,String userName,String email){
		// Registration needs a phone proven earlier in this session plus non-empty company and
		// user names; email is passed through unchecked.
		String code = (String) session.getAttribute("SESSION_MOBILE_CODE");
		String mobile = (String) session.getAttribute("SESSION_MOBILE");
		if(StringUtils.isEmpty(code) || StringUtils.isEmpty(mobile)){
			log.info("手机号未验证通过");
			return Message.error("手机号未验证通过");
		}
		if(StringUtils.isEmpty(companyName)){
			log.info("团队名称为空");
			return Message.error("团队名称为空");
		}
		if(StringUtils.isEmpty(userName)){
			log.info("用户名称为空");
			return Message.error("用户名称为空");
		}
		
		// Collects the valid users of the phone's account, if one exists, to find one already in a
		// company with the same name.
		BAccount account = accountService.getByMobile(code, mobile);
		List<BUser> list = null;
		if(account!=null){
			list = userService.findVaildUser(account.getAccountId());
		}
		boolean existflag = false;
		BUser joined = null;
		if(list!=null){
			for (BUser bUser : list) {
				// An exact, case-sensitive name match; with several matches, the last one in the
				// list is kept as joined.
				if(companyName.equals(bUser.getCompanyName())){
					existflag = true;
					joined = bUser;
				}
			}
		}
		if(existflag){
			if (joined!=null) {
				model.addAttribute("user", joined);
				model.addAttribute("joined", true);
			}
			log.info("已经加入团队");
			return Message.error("已经加入团队");
		}else{
			// The company is registered only when no admin exists for the name; otherwise the
			// answer is an error.
			List<BUser> listCompany = userService.findCompanyAdminByName(companyName);
			if(listCompany==null || listCompany.size()<=0){
				/*注册团队*/
				Map<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("CODE", code);
				paraMap.put("COMPANYNAME", companyName);
				paraMap.put("MOBILE", mobile);
				paraMap.put("USERNAME", userName);
				paraMap.put("EMAIL", email);
				BUser user = null;
				try {
					// The new user id is tied to the current session id before login. A
					// COMPANY_EXISTS error passes its own message through, and any other
					// AppleException gives a generic failure.
					user = userService.registerByH5(paraMap);
					tempService.addUserRegSessionId(user.getUserId(), session.getId());
				} catch (AppleException e) {
					if(e.getCode().equals("COMPANY_EXISTS")){
						log.info(e.getMessage());
						return Message.error(e.getMessage());
					}else{
						log.info("注册失败");
						return Message.error("注册失败");
					}
				}
				loginHelper.login(session, response, user);
				log.info("注册成功");
				return Message.success();
			}else{
				if(listCompany!=null && listCompany.size()>=1){
					model.addAttribute("user", listCompany.get(0));
					model.addAttribute("created", true);
					model.addAttribute("companyName", companyName);
					model.addAttribute("userName", userName);
				}
				log.info("团队已经被注册");
				return Message.error("团队已经被注册");
			}
		}
	}
	
	/**
	 * 扫码加入团队--直接登录
	 */
	@RequestMapping("/byWeiXinInvite")
	public String loginByWeiXinInvite(HttpSession session,HttpServletResponse response,String userId){
		// Logs in a user straight from an invite link when the user was created less than five
		// minutes ago; otherwise it clears COOKIE_USERID and shows the login page.
		if(StringUtils.isEmpty(userId)){
			return "h5/login/index";
		}
		BUser user = userService.getEntityById(userId.trim());
		/*判断二维码是否生成超过5分钟*/
		if(user==null || (user.getCreateTime().getTime()+5*60*1000-new Date().getTime())<=0){
			CookieUtil.removeCookie(response, "COOKIE_USERID");
			return "h5/login/index";
		}
		loginHelper.login(session, response, user);
		return "redirect:/h5/home/index";
	}
	
	/**
	 * Date request fields are parsed strictly as "yyyy-MM-dd HH:mm:ss". Non-lenient parsing
	 * rejects values such as month 13, and an empty value binds as null.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    dateFormat.setLenient(false);
	    binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
	}
}
