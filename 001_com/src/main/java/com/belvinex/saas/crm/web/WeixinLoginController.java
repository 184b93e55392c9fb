/*
 * Logs in users who arrive from the Weixin menu with an OAuth code, then forwards them to the
 * requested page. OAuthLogin resolves the openid, creates a WUser record if none exists, and
 * stores it in the session, plus the bound system user when that user has status 2. exceute then
 * requires a session WUser and a path that matches FORWARD_PATH. testHJKLH sets the same session
 * attributes for a given openid, but only when is.test.login is 1.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWActionUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.saas.crm.common.util.WeixinAPI;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description 处理微信入口的OAuth登录与页面跳转
 */
@Controller
@RequestMapping("/login")
public class WeixinLoginController extends BaseController{

	private static Logger log = LoggerFactory.getLogger(WeixinLoginController.class);

	/** 登录后只转到经过微信授权的页面 */
	private static final Pattern FORWARD_PATH = Pattern.compile("/(user|staff|report|push|card|notes|customerPush|email|h5|invite)(/\\w+)*(\\?.*)?");

	@Resource
	protected IWeixinUserService weixinUserService;
	@Resource
	protected IUserService userService;
	@Resource
	protected IWeixinUserService wxUserService;
	@Resource
	protected IWActionUserService actionUserService;

	@RequestMapping
	public String exceute(HttpSession session,Model model,String code,String path){
		// The session is checked after OAuthLogin, so a WUser left from an earlier request also
		// passes when the code gives no openid. The path must start with one of the listed first
		// segments, followed by any number of /word segments and an optional query. For example,
		// "/card/toCardInfo?contactsId=1" matches, while "/admin" or "/card/a-b" does not and is
		// redirected to /invalid.
		log.info(code);
		log.info(path);
		//OAuth认证登陆
		OAuthLogin(code);
		//判断当前用户能否获取微信用户信息
		WUser wuser = (WUser) session.getAttribute("xinhuoCurrentWUser");
		if (wuser == null) {
			model.addAttribute("msg", " 无法获取用户信息");
			return "redirect:/invalid";
		}
		if (path == null || !FORWARD_PATH.matcher(path).matches()) {
			model.addAttribute("msg", " 无效的跳转地址");
			return "redirect:/invalid";
		}
		log.info("最终跳转path:"+path);
		return "forward:" + path;
	}
	

	//测试代码
	@RequestMapping("/testHJKLH")
	@ResponseBody
	public void testHJKLH(HttpServletResponse response,String openid) throws Exception{
		// 只在设置 is.test.login=1 时可用
		if (PropertyConfigurer.getInteger("is.test.login", 0) != 1) {
			// Any other flag value answers 404, as if the endpoint did not exist.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		OAuthLogin("");
		WUser wuser = weixinUserService.getUserByOpenId(openid);
		if (wuser == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Unlike OAuthLogin, this stores the bound user without checking its status and uses
		// getById.
		HttpSession session = getSession();
		session.setAttribute("xinhuoCurrentWUser", wuser);
		session.setAttribute("xinhuoCurrentSAASUser",userService.getById(wuser.getBindUserId()));
		response.setContentType("text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print("模拟登入成功,微信是："+wuser.getNickName());
	}
	
	//OAuth认证，将用户信息存入会话
	private void OAuthLogin(String code){
		//通过code获取openId
		String openid=WeixinAPI.getOpenidByOAuthCode(code);
		log.info("菜单入口获取openid："+openid);
		// When no openid is obtained, nothing in the session changes.
		if(!StringUtils.isEmpty(openid)){
			WUser wuser = weixinUserService.getUserByOpenId(openid);
			//用户当前微信不在关注列表或者微信和服务器关联错误
			if(wuser==null){
				// A missing WUser is inserted as unsubscribed, then re-read so that the session
				// holds the stored record.
				wuser = new WUser();
				wuser.setOpenId(openid);
				wuser.setIsSubscribe(false);
				wuser.setSubscribeTime(null);
				//插入并修复数据
				weixinUserService.addEntity(wuser);

				wuser = weixinUserService.getUserByOpenId(openid);
			}
			HttpSession session = getSession();
			session.setAttribute("xinhuoCurrentWUser", wuser);
			log.info("CURRENT_WUSER："+wuser.getNickName() +"/"+
					wuser.getOpenId() +"/"+
					wuser.getBindUserId());
			if(!StringUtils.isEmpty(wuser.getBindUserId())){
				BUser user = userService.getEntityById(wuser.getBindUserId());
				// Only a bound user with status 2 is stored as xinhuoCurrentSAASUser. Otherwise
				// any SAAS user already in the session stays as it was.
				if(user !=null && user.getStatus()==2){
					session.setAttribute("xinhuoCurrentSAASUser",user);
					log.info("CURRENT_SAAS_USER："+user.getName() +"/"+
							user.getCompanyName() +"/"+
							user.getUserId());
				}
			}
		}
	}
}
