/*
 * Drives the mobile-number registration and binding flow for Weixin users. The entry pages set an
 * openType session flag. getVerifyCode sends an SMS captcha after a referer check and an optional
 * image check. checkVerifyCode stores the verified area code and mobile in the session. turn, reg
 * and bind then read those session values, so they depend on an earlier successful check. bind,
 * switchCompany and reg store the bound Weixin user and the SaaS user under fixed session keys.
 * The remaining handlers unbind the account and run user lookups scoped to the current user.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.biz.message.service.SmsCaptchaService;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.ICaptchaService;
import com.belvinex.biz.crm.service.ITempService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinPushService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.biz.crm.util.CommonUtil;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 注册解除绑定
 *
 */

@Controller
@RequestMapping("/user")
public class UserController extends BaseController {

	private static Logger log = LoggerFactory.getLogger(UserController.class);

	@Resource
	private SmsCaptchaService smsCaptchaService;
	@Resource
	protected IWeixinUserService weixinUserService;
	@Resource
	protected IUserService userService;
	@Resource
	protected IAccountService accountService;
	@Resource
	private ITempService tempService;
	@Resource
	private IWeixinPushService weixinPushService;
	@Resource
	private ICaptchaService captchaService;
	@Resource
	private LoginHelper loginHelper;

	
	
	@RequestMapping("/toReg")
	public String toReg() throws Exception{
		return "user/welcome";
	}

	/**
	 * 新用户注册进入验证手机页面
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping("/verifyMobile")
	public String verifyMobile(HttpSession session, Model model) {
		// openType records which entry page started the flow. turn reads it later to choose
		// between the company-binding list and new registration.
		session.setAttribute("openType", "register");
		// 1表示开启验证
		int isGeetestVerify = PropertyConfigurer.getInteger("is.geetest.verify", 0);
		// The view receives the same setting that getVerifyCode checks, which defaults to 0 when
		// the property is missing.
		model.addAttribute("isGeetestVerify", isGeetestVerify);
		BUser curUser = this.getCurrentUser();
		if (curUser != null) {
			model.addAttribute("user", curUser);
		}
		return "user/mobile_verify";
	}

	/**
	 * 绑定进入验证手机页面
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping("/toBind")
	public String toBind(HttpSession session, Model model) {
		session.setAttribute("openType", "bind");
		// 1表示开启验证
		int isGeetestVerify = PropertyConfigurer.getInteger("is.geetest.verify", 0);
		model.addAttribute("isGeetestVerify", isGeetestVerify);
		BUser curUser = this.getCurrentUser();
		// A caller without a current SaaS user goes to the verification page. Otherwise the page
		// lists the valid users that share the caller's account id.
		if (curUser == null) {
			return "user/mobile_verify";
		} else {
			model.addAttribute("user", curUser);
			List<BUser> userList = userService.findVaildUser(curUser.getAccountId());
			model.addAttribute("userList", userList);
			return "user/binded";
		}

	}

	/**
	 * 验证手机
	 * 
	 * @return
	 * @throws Exception
	 */
	@RequestMapping("/getVerifyCode")
	@ResponseBody
	public Message getVerifyCode(HttpServletRequest request, HttpServletResponse response, String code, String mobile)
			throws Exception {

		boolean isReferer = false;
		// A request is accepted when loginHelper matches its referer against one of these paths.
		// Failing that, it is accepted when the referer string appears inside the permitUrl
		// property.
		String[] sources = { "/login", "/user/toBind", "/user/toReg", "/invite" };
		isReferer = loginHelper.isReferer(request, sources);

		// 如果来源不是登陆界面、绑定页面的则重新登陆，需要添加白名单则页可以使用
		String url = loginHelper.getReferer(request);
		if (!isReferer) {
			String permitUrl = PropertyConfigurer.getString("permitUrl");
			if (StringUtils.isNotEmpty(permitUrl)) {
				// The test is String.contains on the whole property value, so the property is not
				// split into separate entries first.
				if (url != null && permitUrl.contains(url)) {
					isReferer = true;
				}
			}	
		}
		if (!isReferer) {
			log.info("非法访问,refererURI:{}", url);
			return Message.error("非法访问");
		}
		int isGeetestVerify = PropertyConfigurer.getInteger("is.geetest.verify", 0);
		try {
			// Image verification runs only when the property equals 1; any other value skips it.
			if (isGeetestVerify == 1) {
				if (!loginHelper.geetestMobileVerify(request, response)) {
					return Message.error("图片验证失败");
				}
			}
			// checkVerifyCode passes the same "xinhuo" literal as its first argument, so a captcha
			// is sent and checked with matching arguments.
			captchaService.sendCapthcha("xinhuo", code, mobile);
		} catch (AppleException e) {
			log.info(e.getCode());
			// Only CAPTCHA_INTERVAL is passed through as its code, so the client can tell it
			// apart. Every other service error becomes one generic message.
			if ("CAPTCHA_INTERVAL".equals(e.getCode())) {
				return Message.error("CAPTCHA_INTERVAL");
			} else {
				return Message.error("发送验证码失败");
			}

		}
		return Message.success("发送验证码成功");
	}

	@RequestMapping("/checkVerifyCode")
	@ResponseBody
	public Message checkVerifyCode(HttpSession session, String code, String mobile, String verifyCode) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Both outcomes return a success Message, so the client must read isRight. Only a correct
		// code writes code and mobile into the session, where turn, reg and bind later read them.
		if (captchaService.checkCaptcha("xinhuo", code, mobile, verifyCode)) {
			session.setAttribute("code", code);
			session.setAttribute("mobile", mobile);
			result.put("isRight", true);
		} else {
			result.put("isRight", false);
		}
		return Message.success("success", result);
	}
	
	@RequestMapping("/turn")
	public String turn(HttpSession session, HttpServletRequest request, Model model) {
		String code = (String) session.getAttribute("code");
		String mobile = (String) session.getAttribute("mobile");
		String openType = (String) session.getAttribute("openType");
		// An empty session mobile means no verification succeeded in this session, so the error
		// page is shown.
		if (StringUtils.isNotEmpty(mobile)) {
			BAccount account = accountService.getByMobile(code, mobile);
			List<BUser> buserList = null;
			if (account != null) {
				buserList = userService.findVaildUser(account.getAccountId());
			}
			// The binding-company list appears only when the flow started from toBind and the
			// account has at least one valid user. A bind flow with no such users falls through to
			// registration with bindToReg set.
			if (!CollectionUtils.isEmpty(buserList) && "bind".equals(openType)) {
				model.addAttribute("buserList", buserList);
				return "user/binding_company";
			} else {
				if ("bind".equals(openType)) {
					model.addAttribute("bindToReg", true);
				}
				return "user/new_reg";
			}

		} else {
			request.setAttribute("msg", "无效用户，或请重新点击菜单进入");
			return "common/error";
		}
	}

	@RequestMapping("/bind")
	public String bind(HttpSession session, Model model, String userId) {
		WUser current_WUser = this.getWeixinCurrentUser();
		String mobile = (String) session.getAttribute("mobile");
		try {
			// The user id comes from the request and the mobile from the session. executeBind
			// returns the updated Weixin user, which replaces the session copy.
			current_WUser = weixinUserService.executeBind(current_WUser, userId, mobile);
			BUser user = userService.getEntityById(userId);
			// switchCompany and reg write the same two session keys, and unbind changes them, so
			// later requests in this session see the new binding.
			session.setAttribute("xinhuoCurrentWUser", current_WUser);
			session.setAttribute("xinhuoCurrentSAASUser", user);
			weixinPushService.weixinBindNotice(current_WUser, user);

			model.addAttribute("user", user);
			List<BUser> userList = userService.findVaildUser(user.getAccountId());
			model.addAttribute("userList", userList);
			return "user/binded";
		} catch (AppleException e) {
			// Any AppleException from binding, loading the user or the push notice sends the
			// caller to the error page.
			e.printStackTrace();
			model.addAttribute("msg", "绑定账号出现错误");
			return "common/error";
		}
	}

	@RequestMapping("/switchCompany")
	@ResponseBody
	public Message switchCompany(HttpSession session, String userId) {
		WUser current_WUser = this.getWeixinCurrentUser();
		try {
			
			// Unlike bind, the mobile comes from the Weixin user's existing binding rather than
			// the session, so this re-binds an already bound user to another user id.
			current_WUser = weixinUserService.executeBind(current_WUser, userId, current_WUser.getBindMobile());
			BUser user = userService.getEntityById(userId);
			session.setAttribute("xinhuoCurrentWUser", current_WUser);
			session.setAttribute("xinhuoCurrentSAASUser", user);
			return Message.success("更换绑定成功");
		} catch (AppleException e) {
			e.printStackTrace();
			return Message.error("更换绑定失败");
		}
	}

	@RequestMapping("/switchBind")
	public String switchBind(Model model) {
		BUser current_User = this.getCurrentUser();

		model.addAttribute("user", current_User);
		List<BUser> userList = userService.findVaildUser(current_User.getAccountId());
		model.addAttribute("userList", userList);
		return "user/switch_bind";
	}

	@RequestMapping("/reg")
	public String reg(HttpSession session, Model model, String companyName, String userName, String email) {
		WUser current_WUser = this.getWeixinCurrentUser();
		String code = (String) session.getAttribute("code");
		String mobile = (String) session.getAttribute("mobile");
		String msg = "";
		// Each failed check appends its message to msg. Any appended message makes the length
		// exceed 1, which re-renders the form with the entered company and user names.
		if (StringUtils.isEmpty(companyName)) {
			msg += "请输入团队。";
		}
		if (StringUtils.isEmpty(userName)) {
			msg += "请输入用户名。";
		}
		if (StringUtils.isEmpty(email) || !CommonUtil.isEmail(email)) {
			msg += "请输入正确的邮箱。";
		}
		if (msg.length() > 1) {
			model.addAttribute("msg", msg);
			model.addAttribute("companyName", companyName);
			model.addAttribute("userName", userName);
			return "user/new_reg";
		} else {
			// If the verified mobile's account already has a valid user in a company with exactly
			// this name, registration stops and the success page shows that membership.
			BAccount account = accountService.getByMobile(code, mobile);
			List<BUser> list = null;
			if (account != null) {
				list = userService.findVaildUser(account.getAccountId());
			}
			boolean existflag = false;
			BUser joined = null;
			if (list != null) {
				for (BUser bUser : list) {
					// When several users match, the last one in the list becomes joined.
					if (companyName.equals(bUser.getCompanyName())) {
						existflag = true;
						joined = bUser;
					}
				}
			}
			if (existflag) {
				if (joined != null) {
					model.addAttribute("user", joined);
					model.addAttribute("joined", true);
				}
				return "user/reg_success";
			}
		}

		// Reached only when validation passed and no own membership matched. If the service
		// returns any admin for this company name, the form is re-rendered with a masked admin
		// name instead of registering.
		List<BUser> listCompany = userService.findCompanyAdminByName(companyName);
		if (listCompany == null || listCompany.size() <= 0) {
			
		} else {
			if (listCompany != null && listCompany.size() >= 1) {
				BUser adminUser = listCompany.get(0);
				String adminUserName = adminUser.getName();
				if (adminUserName != null) {
					// Masking keeps the first half of the name, rounded down, and adds **.
					// Example: a four-character name keeps two characters, and a one-character
					// name becomes just **.
					adminUserName = adminUserName.substring(0, adminUserName.length() / 2) + "**";
				}
				model.addAttribute("adminUserName", adminUserName);
				model.addAttribute("created", true);
				model.addAttribute("companyName", companyName);
				model.addAttribute("userName", userName);
			}

			return "user/new_reg";
		}

		BUser user = null;
		// registerByWeixin receives the form values and the session code and mobile under these
		// upper-case keys.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("CODE", code);
		paraMap.put("COMPANYNAME", companyName);
		paraMap.put("MOBILE", mobile);
		paraMap.put("USERNAME", userName);
		paraMap.put("EMAIL", email);
		try {
			user = userService.registerByWeixin(paraMap);
			// 注册成功之后记录该用户注册时的 session id
			tempService.addUserRegSessionId(user.getUserId(), session.getId());
		} catch (AppleException e) {
			// A service failure is rethrown unchecked with only its message, so nothing below runs
			// and the Weixin user stays unbound.
			throw new RuntimeException(e.getMessage());
		}
		if (user != null) {
			// The Weixin user is bound to the new user and saved before the notice is pushed and
			// the session is updated.
			current_WUser.setBindCompanyId(user.getCompanyId());
			current_WUser.setBindMobile(mobile);
			current_WUser.setBindCompanyName(user.getCompanyName());
			current_WUser.setBindUserId(user.getUserId());
			current_WUser.setBindUserName(user.getName());
			weixinUserService.updateEntity(current_WUser);
			weixinPushService.registerAccountMsg(user);
			session.setAttribute("xinhuoCurrentWUser", current_WUser);
			session.setAttribute("xinhuoCurrentSAASUser", user);
			model.addAttribute("user", user);
		}
		return "user/reg_success";
	}

	@RequestMapping("/unbind")
	@ResponseBody
	public Message unbind() throws Exception {
		BUser current_User = this.getCurrentUser();
		WUser current_WUser = this.getWeixinCurrentUser();
		HttpSession session = this.getSession();

		// 先删除企业微号关联
		current_WUser.setBindCompanyId(null);
		// Every binding field is cleared and saved, so the Weixin user no longer points at any
		// company or user.
		current_WUser.setBindMobile(null);
		current_WUser.setBindCompanyName(null);
		current_WUser.setBindUserId(null);
		current_WUser.setBindUserName(null);
		weixinUserService.updateEntity(current_WUser);
		// 微信openId
		current_User.setWechatOpenid(null);
		// Clearing the stored openid unlinks the SaaS user from the Weixin side as well.
		userService.updateEntity(current_User);

		// The cleared Weixin user stays in the session while the SaaS user key is removed.
		session.setAttribute("xinhuoCurrentWUser", current_WUser);
		session.removeAttribute("xinhuoCurrentSAASUser");
		return Message.success("解除绑定成功");

	}

	@RequestMapping("/findBySendEmail")
	@ResponseBody
	public Message findBySendEmail(Pagination page, String keyword) {
		BUser curUser = this.getCurrentUser();
		// The service gets the whole current user along with the page and keyword, and returns the
		// filled page.
		page = userService.findBySendEmail(page, curUser, keyword);
		return Message.success("success", page);
	}

	@RequestMapping("/findManager")
	@ResponseBody
	public Message findManager() {
		BUser curUser = this.getCurrentUser();
		List<BUser> userList = userService.findManager(curUser);
		return Message.success("success", userList);
	}

	@RequestMapping("/findByName")
	@ResponseBody
	public Message findByName(HttpServletRequest request, String keyword) {
		BUser user = this.getCurrentUser();
		// The page is built from the request, with 1 and 5 passed as the defaults.
		Pagination page = this.getPage(request, 1L, 5L);
		// A null, blank or whitespace-only keyword becomes null. A non-blank keyword is trimmed
		// before the search in the caller's company.
		if(keyword != null && !StringUtils.isEmpty(keyword.trim())){
			keyword = keyword.trim();
		}else{
			keyword = null;
		}
		page = userService.findByName(keyword, user.getCompanyId(), page);
		return Message.success("success", page);
	}

	
	
}
