/*
 * Serves the /user endpoints of the CRM: paged user look-ups limited to the current user's company
 * or data ids, the state of the onboarding guides, a WeChat follow QR code, and the invite flow.
 * Every search normalizes the keyword the same way, trimming it and turning blank input into null,
 * before handing it to IUserService with a small page. The invite flow needs a fixed order:
 * getInviteUrl creates an invite log and its link, toInvite checks that link and stores the
 * inviter's id in the session under SESSION_INVITER, and addInvite only accepts an inviter
 * matching that session value before it checks the SMS captcha, creates the user and logs them in.
 * QR codes are looked up per user and regenerated when either the record or its image file is
 * missing.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.biz.message.service.MailSendService;
import com.appleframework.biz.message.service.SmsCaptchaService;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.GuideType;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BRole;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CInviteLog;
import com.belvinex.biz.crm.pojo.WQrCode;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.ICaptchaService;
import com.belvinex.biz.crm.service.IInviteLogService;
import com.belvinex.biz.crm.service.IRoleService;
import com.belvinex.biz.crm.service.IUserGuideService;
import com.belvinex.biz.crm.service.IUserProgramService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinQrCodeService;
import com.belvinex.biz.crm.util.BarcodeFactory;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
 * 用户Controller
 *
 */
@Controller
@RequestMapping("/user")
public class UserController extends BaseController {

	@Resource
	private IUserService userService;

	@Resource
	private SmsCaptchaService smsCaptchaService;
	
	@Resource
	private IRoleService roleService;
	
	@Resource
	private IInviteLogService inviteLogService;
	
	@Resource
	private IUserGuideService userGuideService;
	
	@Resource
	private IWeixinQrCodeService weixinQrCodeService;

	@Resource
	private IAccountService accountService;
	
	@Resource
	private MailSendService mailSendService;
	
	@Resource
	private IUserProgramService userProgramService;
	
	/**
	 * Used only by addInvite, to sign the newly created user into the current session and
	 * response.
	 */
	@Resource
	private LoginHelper loginHelper;
	
	/**
	 * Checks the SMS captcha against the area code and mobile number given in addInvite.
	 */
	@Resource
	private ICaptchaService captchaService;
	
	/**
	 * 通过姓名查询用户
	 * @param request
	 * @param keyword
	 * @return
	 */
	@RequestMapping("/findByName")
	@ResponseBody
	public Message findByName(HttpServletRequest request, String keyword) {
		BUser user = getCurrentUser();
		// Page number 1 and size 5 are passed to getPage as defaults, so the lookup stays a short
		// suggestion list.
		Pagination page = getPage(request, 1, 5);
		// A keyword of only spaces counts as blank, so "  " becomes null while " Li " is sent as
		// "Li".
		if (keyword != null && !StringUtils.isEmpty(keyword.trim())) {
			keyword = keyword.trim();
		} else {
			keyword = null;
		}
		page = userService.findByName(keyword, user.getCompanyId(), page);
		return Message.success("success", page);
	}
	/**		
	 * 通过姓名查询用户-权限种的下属
	 * @param request
	 * @param keyword
	 * @return
	 */
	@RequestMapping("/findByNameWithRight")
	@ResponseBody
	public Message findByNameWithRight(HttpServletRequest request, String keyword) {
		BUser user = getCurrentUser();
		Pagination page = getPage(request, 1, 5);
		if (keyword != null && !StringUtils.isEmpty(keyword.trim())) {
			keyword = keyword.trim();
		} else {
			keyword = null;
		}
		// Receives the whole user rather than only a company id, so the service can narrow results
		// by that user's rights.
		page = userService.findByNameWithRight(keyword, user, page);
		return Message.success("success", page);
	}
	
	/**
	 * 通过客户权限查询用户
	 */
	@RequestMapping("/findByNameAndCustomer")
	@ResponseBody
	public Message findByNameAndCustomer(HttpServletRequest request,
			@RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
		BUser user = getCurrentUser();
		Pagination page = getPage(request, 1, 5);
		if (keyword != null && !StringUtils.isEmpty(keyword.trim())) {
			keyword = keyword.trim();
		} else {
			keyword = null;
		}
		page = userService.findByNameAndCustomer(keyword, user.getCompanyId(), page, dataId);
		return Message.success("success", page);
	}
	
	/**
	 * 通过服务记录查询用户
	 * @param request
	 * @param keyword
	 * @param dataId
	 * @return
	 */
	@RequestMapping("/findByNameAndService")
	@ResponseBody
	public Message findByNameAndService(HttpServletRequest request,
			@RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
		BUser user = getCurrentUser();
		Pagination page = getPage(request, 1, 5);
		if (keyword != null && !StringUtils.isEmpty(keyword.trim())) {
			keyword = keyword.trim();
		} else {
			keyword = null;
		}
		page = userService.findByNameAndService(page, keyword, user.getCompanyId(), dataId);
		return Message.success("success", page);
	}
	
	/**
	 * 通过联系人权限查询用户
	 */
	@RequestMapping("/findByNameAndContacts")
	@ResponseBody
	public Message findByNameAndContacts(HttpServletRequest request,
			@RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
		BUser user = getCurrentUser();
		Pagination page = getPage(request, 1, 5);
		if (keyword != null && !StringUtils.isEmpty(keyword.trim())) {
			keyword = keyword.trim();
		} else {
			keyword = null;
		}
		page = userService.findByNameAndContacts(keyword, user.getCompanyId(), page, dataId);
		return Message.success("success", page);
	}
	
	/**
	 * 通过项目权限查询用户
	 */
	@RequestMapping("/findByNameAndOpportunity")
	@ResponseBody
	public Message findByNameAndOpportunity(HttpServletRequest request,
			@RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
		BUser user = getCurrentUser();
		Pagination page = getPage(request, 1, 5);
		if (keyword != null && !StringUtils.isEmpty(keyword.trim())) {
			keyword = keyword.trim();
		} else {
			keyword = null;
		}
		page = userService.findByNameAndOpportunity(keyword, user.getCompanyId(), page, dataId);
		return Message.success("success", page);
	}
	
	/**
	 * 通过姓名查询用户(按回车，然后选中列表返回)
	 * @param request
	 * @param keyword
	 * @return
	 */
	@RequestMapping("/findByKeyName")
	@ResponseBody
	public Message findByKeyName(HttpServletRequest request, String keyword) {
		BUser user = getCurrentUser();
		// Takes the page from the request with no defaults; the size is forced to 5 a few lines
		// below.
		Pagination page = getPage(request);
		if (keyword != null && !StringUtils.isEmpty(keyword.trim())) {
			keyword = keyword.trim();
		} else {
			keyword = null;
		}
		page.setPageSize(5);
		// 查看列表权限控制,如果用户是管理员则可以查看全部用户,否则只能看到自己
		if (user.getIsAdmin()) {
			// Only admins run the company-wide search; for anyone else the page holds a single
			// entry, the current user, whatever the keyword.
			page = userService.findByName(keyword, user.getCompanyId(), page);
		} else {
			// 非管理员只有自己
			page.setList(Arrays.asList(user));
		}
		return Message.success("success", page);
	}

	/**
	 * 拜访报告参与人员
	 * @param commId
	 * @return
	 */
	@RequestMapping("/findByCommunication")
	@ResponseBody
	public Message findByCommunication(String commId) {
		// Rejects both null and "" before querying, so the service never receives an empty report
		// id.
		if (StringUtils.isEmpty(commId)) {
			return Message.error("拜访报告不能为空");
		}
		List<BUser> userList = userService.findByCommunication(getCurrentUser(), commId);
		return Message.success("success", userList);
	}
	
	
	/**********************引导体验（新手指引）********************	**************/
	
	
	/**
	 * 功能导航指引
	 * @return
	 */
	@RequestMapping("/findGuide")
	@ResponseBody
	public Message findGuide() {
		BUser curUser = getCurrentUser();
		Map<String, Object> result = new HashMap<String, Object>();
		// Five guides are gathered under fixed keys; the QR guide alone is computed in this
		// controller, the rest come from IUserGuideService.
		result.put("featureGuide", userGuideService.getFeatureGuide(curUser));
		result.put("invitationGuide", userGuideService.getInvitationGuide(curUser));
		result.put("qrCodeGuide", getQrCodeGuide(curUser));
		result.put("passwordGuide", userGuideService.getPasswordGuide(curUser));
		// 资源包指引
		result.put("resourceGuide", userGuideService.getResourceGuide(curUser));
		return Message.success("success", result);
	}
	
	/**
	 * 是否已经设置密码登录(false：未设置密码；true：已经设置)(密码设置指引)
	 * @return
	 */
	@RequestMapping("/hasPass")
	@ResponseBody
	public Message hasPass() {
		BUser curUser = getCurrentUser();
		return Message.success("success", accountService.hasPass(curUser));
	}

	/**
	 * 合并用户使用指引
	 * @param type 指引类型
	 * @param step 功能指引的步骤
	 * @return
	 */
	@RequestMapping("/mergeGuide")
	@ResponseBody
	public Message mergeGuide(GuideType type, int step) {
		BUser curUser = getCurrentUser();
		switch (type) {
			// Only the feature guide tracks progress by step; the step parameter is read in this
			// case alone.
			case FEATURE:
				userGuideService.mergeFeatureGuide(curUser, step);
				break;
			case RESOURCE:
				userGuideService.mergeResourceGuide(curUser);
			default:
				userGuideService.mergeGuide(curUser, type);
				break;
		}
		return Message.success();
	}
	
	/**
	 * 是否要引导体验加微信
	 * @param user 用户
	 * @return needGuide-是否需要引导, qrImageUrl-二维码图片地址
	 */
	private Map<String, Object> getQrCodeGuide(BUser user) {
		// Every branch sets needGuide, so callers can always read it; qrImageUrl is present only
		// when needGuide is true.
		Map<String, Object> result = new HashMap<String, Object>();
		// 如果已经引导过,则不需要再进行引导
		if (userGuideService.getQrCodeGuide(user)) {
			// 用户是否有关注微信
			if (!weixinUserService.haveSubscribe(user)) {
				// 获取二维码图片,如果没有图片,则不需要二维码引导
				String qrImageUrl = getQrImageUrl(user.getUserId());
				// An empty URL means the code could not be produced (scene ids used up, no URL
				// from the service, or encoding failed), so no guide is offered.
				if (StringUtils.isEmpty(qrImageUrl)) {
					// 不需要引导
					result.put("needGuide", false);
				} else {
					result.put("needGuide", true);
					result.put("qrImageUrl", qrImageUrl);
				}
			} else {
				result.put("needGuide", false);
			}
		} else {
			result.put("needGuide", false);
		}
		return result;
	}
	
	/**
	 * 获取二维码图片地址
	 * @param userId 用户Id
	 * @return 图片地址, 不存在则新建二维码
	 */
	private String getQrImageUrl(String userId) {
		WQrCode qrCode = weixinQrCodeService.getQrCodeByUser(userId);
		if (qrCode == null) {
			return createQr(userId);
		}
		// 查看图片文件是否存在
		String path = PropertyConfigurer.getString("qr_image_path", "");
		// The image file is named after the record id, the same name createQr wrote it under, so
		// the lookup matches the file that was generated.
		String imageName = qrCode.getId() + ".jpg";
		File file = new File(path + "/" + imageName);
        // A record whose file has gone missing gets a fresh QR code with a new id and scene id
        // rather than a regenerated file under the old one.
        if(!file.exists()) {
        	return createQr(userId);
        }
		return qrCode.getImageUrl();
	}

	/**
	 * 新增二维码
	 * @param userId 用户Id
	 * @return 二维码的地址
	 */
	private String createQr(String userId) {
		int maxSceneId = weixinQrCodeService.getMaxSceneId();
		// Stops once the next scene id would reach Integer.MAX_VALUE: a current maximum of
		// 2147483646 gives 2147483647, so an empty string is returned.
		if (maxSceneId + 1 >= Integer.MAX_VALUE) {
			return "";
		}
		int sceneId = maxSceneId + 1;
		String id = UUID.randomUUID().toString();
		String qrUrl = weixinQrCodeService.getSimpleQrUrl(sceneId);
		if (StringUtils.isEmpty(qrUrl)) {
			return "";
		}
		// 组装文件路径
		String imageName = id + ".jpg";
		// The file is written under qr_image_path on disk, while the value returned below is the
		// web path /images/<name>.
		String qrImageUrl = PropertyConfigurer.getString("qr_image_path", "") 
							+ "/" + imageName;
		String logoImageUrl = PropertyConfigurer.getString("image_path", "")
							+ "/logo.png";
		try {
			// Encodes the scene URL as a QR image with logo.png from image_path placed on it,
			// writing the result to qrImageUrl.
			BarcodeFactory.encode(qrUrl, logoImageUrl, qrImageUrl);
		} catch (ServiceException e) {
			e.printStackTrace();
			return "";
		}
		String imageUrl = "/images/" + imageName;
		WQrCode addQrCode = new WQrCode();
		addQrCode.setId(id);
		addQrCode.setUserId(userId);
		addQrCode.setSceneId(sceneId);
		addQrCode.setQrUrl(qrUrl);
		addQrCode.setImageUrl(imageUrl);
		// The record is saved only after the image was written, so a failed encode leaves no
		// record pointing at a missing file.
		weixinQrCodeService.addEntity(addQrCode);
		return imageUrl;
	}
	
	
	/**
	 * 获取用户邀请链接
	 * @return
	 */
	@RequestMapping("/getInviteUrl")
	@ResponseBody
	public Message getInviteUrl() {
		BUser curUser = getCurrentUser();
		// Each call creates a new invite log, so every request yields a distinct inviteId.
		CInviteLog inviteLog = inviteLogService.createInvite(curUser);
		// The link is server_address + "/user/invite?inviteId=" + the log id, the same prefix that
		// sendInviteEmail requires.
		String inviteUrl = PropertyConfigurer.getString("server_address", "") + "/user/invite?inviteId=" + inviteLog.getId();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("userName", curUser.getName());
		result.put("companyName", curUser.getCompanyName());
		result.put("inviteUrl", inviteUrl);
		return Message.success("success", result);
	}
	
	/**
	 * 发送邀请链接给邮箱
	 * @param inviteUrl
	 * @param emails
	 * @return
	 */
	@RequestMapping("/sendInviteEmail")
	@ResponseBody
	public Message sendInviteEmail(String inviteUrl, String emails) {
		if(StringUtils.isEmpty(inviteUrl)) {
			return Message.error("邀请链接为空");
		}
		// Only links built the way getInviteUrl builds them pass; any other URL is refused before
		// any mail is sent.
		if(!inviteUrl.startsWith(PropertyConfigurer.getString("server_address", "") + "/user/invite?inviteId=")) {
			return Message.error("邀请链接不正确");
		}
		if(StringUtils.isEmpty(emails)) {
			return Message.error("邮箱为空");
		}
		// One address per line; the lines are not trimmed or checked for format before sending.
		String[] allEmail = emails.split("\n");
		BUser curUser = getCurrentUser();
		
		Map<String, String> data = new HashMap<String, String>();
		// 处理邮件
		String mailSubject = curUser.getName() + "邀请你加入【" + curUser.getCompanyName() + "】";
		data.put("userName", curUser.getName());
		data.put("companyName", curUser.getCompanyName());
		// 循环发送邮件
		String resultUrl = null;
		for(int i =0;i < allEmail.length;i++) {
			// The address is appended as &email=, which toInvite puts into the model so the invite
			// page can show it.
			resultUrl = inviteUrl+"&email="+allEmail[i];
			data.put("inviteUrl", resultUrl);
			data.put("email", allEmail[i]);
			// A failed send is only printed and the loop goes on, so the reply reports success
			// even if some mails failed.
			try {
				mailSendService.send("saas", "invite_user", allEmail[i], data, mailSubject);
			} catch (AppleException e) {
				e.printStackTrace();
			}
		}
		return Message.success("success", "邮件发送成功");
	}
	/**
	 * 跳转到邀请页面
	 * @param model
	 * @param inviteId 邀请编号
	 * @param email 被邀请人邮箱
	 * @return
	 */
	@RequestMapping(value = "/invite")
	public String toInvite(HttpSession session, Model model ,String inviteId,String email) {
		try {
			CInviteLog inviteLog = inviteLogService.getEntityById(inviteId);
			if(inviteLog!=null) {
				// A log that exists can still be refused here by the service's validity check,
				// which gives the same "expired" message as a missing or deleted inviter.
				if(inviteLogService.isVaildInvite(inviteId)) {
					BUser inviterUser = userService.getById(inviteLog.getUserId());
					// 邀请人不存在或者已经删除
					if (inviterUser != null && !inviterUser.getIsDelete()) {
						model.addAttribute("isVaild", true);
						model.addAttribute("inviterUser", inviterUser);
						// This session value is what addInvite compares against, so joining only
						// works in a session that opened a valid invite page.
						session.setAttribute("SESSION_INVITER", inviterUser.getUserId());
						model.addAttribute("email", email);
						model.addAttribute("isGeetestVerify", PropertyConfigurer.getInteger("is.geetest.verify",0));
					} else {
						model.addAttribute("isVaild", false);
						model.addAttribute("content", "邀请链接已经失效");
					}
				} else {
					model.addAttribute("isVaild", false);
					model.addAttribute("content", "邀请链接已经失效");
				}
			} else {
				model.addAttribute("isVaild", false);
				model.addAttribute("content", "邀请链接不存在");
			}
		} catch (Exception e) {
			e.printStackTrace();
			model.addAttribute("isVaild", false);
			model.addAttribute("content", "邀请链接不存在");
		}
		return "user/invite";
	}
	
	/**
	 * 用户加入公司、直接登录、加入了邀请渠道
	 * @param session
	 * @param invited 被邀请人信息(区号，手机号，邮箱，姓名)
	 * @param inviter 邀请人id
	 * @param authenticode 验证码
	 * @return 成功、失败
	 */
	@RequestMapping(value = "/addInvite")
	@ResponseBody
	public Message addInvite(HttpSession session, HttpServletResponse response, BUser invited, String inviter, String authenticode) {
		// 数据检查
		if(StringUtils.isEmpty(inviter)) {
			return Message.error("邀请人不存在");
		}
		// 只能通过本会话打开过的有效邀请链接加入
		if(!inviter.equals(session.getAttribute("SESSION_INVITER"))) {
			// Blocks requests that name an inviter other than the one whose valid link was opened
			// in this session.
			return Message.error("邀请链接已经失效");
		}
		String code = invited.getCode();
		String mobile=invited.getMobile();
		if(StringUtils.isEmpty(code)) {
			return Message.error("区号为空");
		}
		if(StringUtils.isEmpty(mobile)){
			return Message.error("手机号为空");
		}
		if(StringUtils.isEmpty(invited.getName())) {
			return Message.error("用户姓名为空");
		}
		if(StringUtils.isEmpty(invited.getEmail())) {
			return Message.error("用户邮箱为空");
		}
		if(StringUtils.isEmpty(authenticode)) {
			return Message.error("验证码为空");
		}
		// The captcha is checked against the area code and mobile together, so a code sent to one
		// number fails for another.
		if(captchaService.checkCaptcha("saas", code, mobile, authenticode)) {
			try {
				BUser inviterUser = userService.getById(inviter);
				BUser addUser=new BUser();
				// The new user joins the inviter's company as a non-admin with status 1 and source
				// PC_INVITE.
				addUser.setCompanyId(inviterUser.getCompanyId());
				addUser.setCompanyName(inviterUser.getCompanyName());
				addUser.setName(invited.getName());
				addUser.setCode(code);
				addUser.setMobile(mobile);
				addUser.setEmail(invited.getEmail());
				addUser.setIsAdmin(false);
				addUser.setStatus(1);
				addUser.setSource("PC_INVITE");
				// The role comes from the company's default role, not from anything in the
				// request.
				BRole role = roleService.getDefaultRole(inviterUser.getCompanyId());
				addUser.setRoleId(role.getRoleId());
				addUser.setRoleName(role.getRoleName());
				BUser curUser = userService.addInviteUser(addUser, inviterUser);
				// Login happens only after addInviteUser returns the stored user, so the session
				// holds the persisted record.
				loginHelper.login(session, response, curUser);
				return Message.success();
			} catch (AppleException e) {
				// REPEAT marks a mobile number already present, shown with its own message; any
				// other service failure gets a generic one.
				if(e.getCode().equals("REPEAT")){
					return Message.error("该手机号已加入，请确认手机号是否正确");
				}
				return Message.error("邀请加入失败");
			} 
		}
		return Message.error("验证码不正确");
	}
	
	/**
	 * 查询发送邮件给用户
	 * @param page
	 * @param keyword 关键字(姓名)
	 * @return
	 */
	@RequestMapping("/findBySendEmail")
	@ResponseBody
	public Message findBySendEmail(Pagination page, String keyword){
		BUser curUser = getCurrentUser();
		page = userService.findBySendEmail(page, curUser, keyword);
		return Message.success("success", page);
	}
	/**
	 * 查询用户的直接管理者
	 * @return
	 */
	@RequestMapping("/findManager")
	@ResponseBody
	public Message findManager() {
		BUser curUser = getCurrentUser();
		List<BUser> userList = userService.findManager(curUser);
		return Message.success("success", userList);
	}
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Strict yyyy-MM-dd parsing: with lenient off, a month of 13 fails instead of rolling into
		// the next year, and an empty field binds as null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat,
				true));
	}

}
