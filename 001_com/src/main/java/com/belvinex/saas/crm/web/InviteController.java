/*
 * Runs the Weixin invitation flow that brings a new staff member into an existing user's company.
 * invite shows the inviter a share page and shows other Weixin users the join form. Users who are
 * not subscribed are sent to a page with a per-inviter QR code. Joining needs calls in order
 * within one session: getVerifyCode sends an SMS code, checkVerifyCode stores the checked code and
 * mobile in the session, and add compares against them before creating the user, binding the
 * Weixin account and sending notices.
 */
package com.belvinex.saas.crm.web;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.appleframework.biz.message.service.SmsCaptchaService;
import com.appleframework.biz.message.service.SmsSendService;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BRole;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WQrCode;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.ICaptchaService;
import com.belvinex.biz.crm.service.IRoleService;
import com.belvinex.biz.crm.service.ITempService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinPushService;
import com.belvinex.biz.crm.service.IWeixinQrCodeService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.biz.crm.util.BarcodeFactory;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;
import com.belvinex.saas.crm.service.WeixinService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/invite")
public class InviteController extends BaseController {
	
	private static Logger log = LoggerFactory.getLogger(InviteController.class);

	@Resource
	private IUserService userService;

	@Resource
	private IWeixinPushService weixinPushService;

	@Resource
	private IRoleService roleService;

	@Resource
	private SmsSendService smsSendService;

	@Resource
	private SmsCaptchaService smsCaptchaService;

	@Resource
	protected IWeixinUserService weixinUserService;
	
	@Resource
	private WeixinService weixinService;

	@Resource
	private IWeixinQrCodeService weixinQrCodeService;
	
	@Resource
	private ITempService tempService;
	
	@Resource
	private ICaptchaService captchaService;
	
	@Resource
	private LoginHelper loginHelper;
	
	@RequestMapping(value = "/showInvite")
	public String showInvite(Model model, String companyId, String inviter) {
		BUser current_User = getCurrentUser();
		if (current_User == null) {
			model.addAttribute("msg", "无效用户");
			return "common/error";
		}
		model.addAttribute("user", current_User);
		return "invite/showInvite";
	}

	@RequestMapping
	public String invite(Model model, String companyId, String inviter) {
		WUser current_WUser = getWeixinCurrentUser();

		// The inviter id from the link must resolve to a user; otherwise the link is treated as
		// invalid.
		BUser user = userService.getEntityById(inviter);

		if (user == null) {
			model.addAttribute("msg", "无效邀请链接");
			return "common/error";
		} else {
			// When the Weixin visitor is bound to the inviter, the inviter is opening their own
			// link, so the page is rendered in share mode.
			if (user != null && current_WUser != null && user.getUserId().equals(current_WUser.getBindUserId())) {
				model.addAttribute("userId", inviter);
				model.addAttribute("userName", user.getName());
				model.addAttribute("companyId", companyId);
				model.addAttribute("companyName", user.getCompanyName());
				model.addAttribute("share", true);
				log.debug("打开邀请页面,是管理员打开: companyId=" + companyId + " inviter=" + inviter);
				return "invite/invite";
			} else if (user != null && current_WUser != null) {
				model.addAttribute("userId", inviter);
				model.addAttribute("userName", user.getName());
				model.addAttribute("companyId", companyId);
				model.addAttribute("companyName", user.getCompanyName());
				// The view gets the image-check switch, 0 by default; getVerifyCode reads the same
				// property before sending a code.
				model.addAttribute("isGeetestVerify", PropertyConfigurer.getInteger("is.geetest.verify", 0));
				log.debug("打开邀请页面: companyId=" + companyId + " inviter=" + inviter);
				// 判断是否关注过
				if (!current_WUser.getIsSubscribe()) {
					log.info("invite：重新获取最新的用户信息：" + current_WUser.getOpenId());
					// 从微信直接拉一次最新的用户信息
					current_WUser = weixinService.updateWUserInfo(current_WUser.getOpenId());
					// A stored subscribe flag of false is checked again against freshly fetched
					// user info. The follow page with the QR image is shown only if the flag is
					// still false.
					if (!current_WUser.getIsSubscribe()) {
						String qrImageUrl = getQrImageUrl(inviter);
						model.addAttribute("qrImageUrl", qrImageUrl);
						return "invite/invite_attention";
					}
				}
			} else {
				model.addAttribute("msg", "无效邀请链接");
				return "common/error";
			}
		}
		return "invite/invite";
	}

	/**
	 * Looks up the QR record by a key built from the inviter id, so u1 gives invite:u1. The stored
	 * image URL is returned only when the image file still exists under qr_image_path. A missing
	 * record or a missing file both lead to createQr, which makes a new record.
	 */
	private String getQrImageUrl(String userId) {
		userId = "invite:" + userId;
		WQrCode qrCode = weixinQrCodeService.getQrCodeByUser(userId);
		if (qrCode == null) {
			return createQr(userId);
		}
		String path = PropertyConfigurer.getString("qr_image_path", "");
		String imageName = qrCode.getId() + ".jpg";
		File file = new File(path + "/" + imageName);
		if (!file.exists()) {
			return createQr(userId);
		} else {
			return qrCode.getImageUrl();
		}
	}

	/**
	 * Creates a QR code for the given key using the next scene id, so a current maximum of 41
	 * gives 42. It renders a 400 by 400 JPEG named by a fresh UUID and saves a record holding the
	 * key, scene id, QR URL and /images/ path. It returns an empty string, without saving, when
	 * the scene id would reach Integer.MAX_VALUE, the QR URL is empty or encoding throws.
	 */
	private String createQr(String userId) {
		int maxSceneId = weixinQrCodeService.getMaxSceneId();
		if (maxSceneId + 1 >= Integer.MAX_VALUE) {
			return "";
		}
		int sceneId = maxSceneId + 1;
		String id = UUID.randomUUID().toString();
		String qrUrl = weixinQrCodeService.getSimpleQrUrl(sceneId);
		if (StringUtils.isEmpty(qrUrl)) {
			return "";
		}
		String path = PropertyConfigurer.getString("qr_image_path", "");
		String imageName = id + ".jpg";

		try {
			BarcodeFactory.encode(qrUrl, 400, 400, path + "/" + imageName);
		} catch (ServiceException e) {
			return "";
		}

		String imageUrl = "/images/" + imageName;
		WQrCode addQrCode = new WQrCode();
		addQrCode.setId(id);
		addQrCode.setUserId(userId);
		addQrCode.setSceneId(sceneId);
		addQrCode.setQrUrl(qrUrl);
		addQrCode.setImageUrl(imageUrl);
		weixinQrCodeService.addEntity(addQrCode);

		return imageUrl;
	}

	@RequestMapping("/getVerifyCode")
	@ResponseBody
	public Message getVerifyCode(HttpServletRequest request, HttpServletResponse response, String code, String mobile) throws ServletException, IOException{
		// The request's referer must match one of these pages, as checked by
		// LoginHelper.isReferer, or be contained in the configured permitUrl string. Otherwise no
		// code is sent.
		String [] sources={"/login","/invite","/user/toReg"};
		boolean isReferer=loginHelper.isReferer(request, sources);
		String url=loginHelper.getReferer(request);
		if(!isReferer){
			String permitUrl=PropertyConfigurer.getString("permitUrl");
			if(StringUtils.isNotEmpty(permitUrl)&&url != null&&permitUrl.contains(url)){
				isReferer=true;
			}
		}
		if(!isReferer){
			log.info("非法访问,refererURI:{}",url);
			return Message.error("非法访问");
		}
		int isGeetestVerify = PropertyConfigurer.getInteger("is.geetest.verify", 0);
		try {
			// When is.geetest.verify is 1, the image check must pass first. The property defaults
			// to 0, which skips the check.
			if(isGeetestVerify==1){
				if (!loginHelper.geetestMobileVerify(request, response)) {
					return Message.error("图片验证失败");
				}
			}
			captchaService.sendCapthcha("xinhuo", code, mobile);
		} catch (AppleException e) {
			log.info(e.getCode());
			// CAPTCHA_INTERVAL marks a resend within the minimum interval; every other
			// AppleException gets a generic failure message.
			if ("CAPTCHA_INTERVAL".equals(e.getCode())) {
				return Message.error("一分钟内只能发送一次");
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
		// On success, the checked code and mobile are kept in the session for add to compare
		// against. A failed check still returns success, with isRight false.
		if (captchaService.checkCaptcha("xinhuo", code, mobile, verifyCode)) {
			session.setAttribute("code", code);
			session.setAttribute("mobile", mobile);
			result.put("isRight", true);
		} else {
			result.put("isRight", false);
		}
		return Message.success("success", result);
	}

	@RequestMapping("/add")
	@ResponseBody
	public Message add(HttpSession session, String code, String staffName, String staffMobile, String userId,
			String email) {
		WUser current_WUser = getWeixinCurrentUser();
		// The inviter's company, department and the company's default role are copied onto the new
		// user.
		BUser inviteUser = userService.getEntityById(userId);
		if (StringUtils.isEmpty(staffMobile)) {
			return Message.error("请输入正确的手机号");
		}
		if (StringUtils.isEmpty(staffName)) {
			return Message.error("请输入你的姓名");
		}
		if(StringUtils.isEmpty(email)) {
			return Message.error("请输入邮箱");
		}
		// 手机号须先通过 checkVerifyCode 验证
		if (!staffMobile.equals(session.getAttribute("mobile")) || code == null || !code.equals(session.getAttribute("code"))) {
			return Message.error("请先验证手机号");
		}
		// New staff join as non-admins with status 1 and source WECHAT_INVITE.
		BUser newUser = new BUser();
		newUser.setCompanyId(inviteUser.getCompanyId());
		newUser.setCompanyName(inviteUser.getCompanyName());
		newUser.setCode(code);
		newUser.setName(staffName);
		newUser.setMobile(staffMobile);
		newUser.setEmail(email);
		newUser.setIsAdmin(false);
		newUser.setStatus(1);
		newUser.setSource("WECHAT_INVITE");
		// 获取默认角色
		BRole role = roleService.getDefaultRole(inviteUser.getCompanyId());
		newUser.setRoleId(role.getRoleId());
		newUser.setRoleName(role.getRoleName());
		newUser.setDeptId(inviteUser.getDeptId());
		newUser.setDepartment(inviteUser.getDepartment());
		// 保存被邀请用户信息
		BUser resultUser = null;
		try {
			resultUser = userService.addInviteUser(newUser, inviteUser);
			// The Weixin user is bound to the new account. The object returned by the bind
			// replaces current_WUser, so the session and the invite notice both use it.
			current_WUser = weixinUserService.executeBind(current_WUser, resultUser.getUserId(), resultUser.getMobile());

			// 保存会话信息
			tempService.addUserRegSessionId(resultUser.getUserId(), session.getId());
			session.setAttribute("xinhuoCurrentWUser", current_WUser);
			session.setAttribute("xinhuoCurrentSAASUser", resultUser);

		} catch (AppleException se) {
			// A failure while saving or binding ends the request here with its message, and no
			// notices or SMS are sent.
			return Message.error(se.getMessage());
		}
		// 发送推送信息
		try {
			// Notices and the SMS run only after the user exists. Any exception here is only
			// logged, so the join still reports success.
			if (resultUser != null) {
				weixinPushService.userJoinNotice(resultUser);
				weixinPushService.inviteUserJoinNotice(current_WUser, resultUser);
			}

			// 发送短信
			Map<String, String> data = new HashMap<String, String>();
			data.put("content", inviteUser.getCompanyName());
			smsSendService.send("xinhuo", "2", staffMobile, data);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return Message.success("join success", resultUser);
	}
}
