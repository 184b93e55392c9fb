/*
 * Signs a user in through the WeChat QR-code flow. login stores a random state in the HTTP session
 * and redirects the browser to the WeChat authorization page. WeChat then sends the browser back
 * to callback with a code and that state. callback checks the state, trades the code for an
 * openid, and follows the WeChat user record to its bound account. It only starts a session once
 * that account is found, so login must run first in the same session.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IUserProgramService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.biz.crm.util.HttpUtils;
import com.belvinex.biz.crm.util.JsonHelper;
import com.belvinex.saas.crm.common.util.WechatConstants;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/wechat")
public class WechatLoginController extends BaseController {
	
	@Resource
	private IWeixinUserService weixinUserService;
	
	@Resource
	private IUserService userService;
	
	@Resource
	private IUserProgramService userProgramService;
	
	@Resource
	private LoginHelper loginHelper;
	
	/**
	 * The redirect_uri is the configured base URL plus /wechat/callback, so WeChat returns the
	 * browser to the callback method below.
	 */
	@RequestMapping(value = "/login")
	public String login(HttpServletRequest request) {
		HttpSession httpSession = request.getSession();
		// The state is a random value kept in the session, and the callback is only accepted from
		// the same session that stored it.
		String state = UUID.randomUUID().toString().replace("-", "");
		
		httpSession.setAttribute("state", state);
		String url = PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/qrconnect?" +
				"appid=" + PropertyConfigurer.getString(WechatConstants.C_APPID, "") +
				"&redirect_uri=" + PropertyConfigurer.getString(WechatConstants.C_REDIRECT_URL, "") + "/wechat/callback" + 
				"&response_type=code" +
				"&scope=snsapi_login" + 
				"&state=" + state + 
				"#wechat_redirect";
		
		return "redirect:" + url;
	}
	
	@RequestMapping(value = "/callback")
	public String callback(HttpSession httpSession, HttpServletRequest request, HttpServletResponse response, String code, String state) {
		if(StringUtils.isEmpty(code)){
			throw new RuntimeException("code不允许为空");
		}
		// The state is removed before it is compared, so each state works once. A replayed
		// callback finds null and fails, and so does a callback with no earlier login in that
		// session.
		Object expectedState = httpSession.getAttribute("state");
		httpSession.removeAttribute("state");
		if(StringUtils.isEmpty(state) || !state.equals(expectedState)){
			throw new RuntimeException("state参数无效");
		}
		String url = PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/sns/oauth2/access_token?" +
				 "appid=" + PropertyConfigurer.getString(WechatConstants.C_APPID, "") + 
				 "&secret=" + PropertyConfigurer.getString(WechatConstants.C_APPSECRET, "") +
				 "&code=" + code + 
				 "&grant_type=authorization_code";
		String json = HttpUtils.getJsonConnect(url);
		// If the token response is empty, openId stays "" and the lookup below runs with that
		// value.
		String openId = "";
		if(!StringUtils.isEmpty(json)){
			openId = JsonHelper.getValue("openid", json);
		}
		WUser wuser = weixinUserService.getUserByOpenId(openId);
		// The three lookup failures below show the same view with a message instead of throwing,
		// so the user can try again.
		if(wuser == null) {
			request.setAttribute("message", "此微信号没有关注示例公众号");
			return "login/login_wechat";
		}
		if(StringUtils.isEmpty(wuser.getBindUserId())) {
			request.setAttribute("message", "此微信号未绑定示例账号");
			return "login/login_wechat";
		}
		BUser user = userService.getById(wuser.getBindUserId());
		if(user == null) {
			request.setAttribute("message", "此微信号绑定的账号不存在");
			return "login/login_wechat";
		}
		// LoginHelper starts the session for the bound account, and only then does the redirect to
		// the site root happen.
		loginHelper.login(httpSession, response, user);
		
		return "redirect:/";
	}

}
