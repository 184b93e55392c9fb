/*
 * Spring MVC controller for the mobile (h5) user area, mapped under /h5/user, covering password
 * set and change, profile edits, paged user lookups, first-use guide flags and invitations by link
 * or email. Nearly every handler starts from getCurrentUser() and scopes its service call to that
 * user or their company id. The invitation flow depends on call order across requests:
 * getInviteUrl creates an invite log and link, toInvite validates it and records the inviter id in
 * the HTTP session, and addInvite accepts a join only when that same session attribute matches. QR
 * code guidance reuses a stored code and its image file when both exist, and otherwise generates a
 * new image and record.
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.biz.message.service.MailSendService;
import com.appleframework.biz.message.service.SmsCaptchaService;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.GuideType;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BAccount;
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
import com.belvinex.biz.crm.util.CommonUtil;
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
 * 用户
 */
@Controller
@RequestMapping("/h5/user")
public class UserH5Controller extends BaseController {
	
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
	
	@Resource
	private LoginHelper loginHelper;
	
	@Resource
	private ICaptchaService captchaService;
	
	@RequestMapping(value="/password")  
    public String password(Model model) {
		BUser curUser = getCurrentUser();
		// hasPass tells the page whether to show the set-password form or the change-password
		// form, which match the /setPassword and /changePassword handlers below.
		model.addAttribute("hasPass", accountService.hasPass(curUser));
	    return "h5/user/password";
    }
	
	@RequestMapping(value="/personal")  
    public String personal(Model model) {
		return "h5/user/personal";
    }
	
	@RequestMapping("/staff")  
    public String staff(Model model) {
		return "h5/user/staff";
    }
	
	
	@RequestMapping("/changePassword")
    @ResponseBody
	public Message changePassword(String oldPassword, String newPassword, String checkPassword) {
		if (StringUtils.isEmpty(newPassword)) {
			return Message.error("新密码为空");
		}
		if (StringUtils.isEmpty(checkPassword)) {
			return Message.error("确认密码为空");
		}
		
		// Trimming happens only after the empty checks, so a value made only of spaces passes them
		// and is stored as an empty string; oldPassword is passed on as received, untrimmed.
		newPassword = newPassword.trim();
		checkPassword = checkPassword.trim();
		
		if (!newPassword.equals(checkPassword)) {
			return Message.error("两次输入密码不一致");
		}
		
		BUser curUser = this.getCurrentUser();
		// A non-null account means oldPassword matched; the update then uses the id from the
		// returned account, not the session user's.
		BAccount account = accountService.verifyPasswordById(curUser.getAccountId(), oldPassword);
		if (account != null) {
			accountService.updatePswById(account.getAccountId(), newPassword);
			return Message.success("修改密码成功");
		} else {
			return Message.error("密码不正确，请检查确认");
		}
		
	}
	
	@RequestMapping("/setPassword")
    @ResponseBody
	public Message setPassword(String password, String checkPassword) {
		if (StringUtils.isEmpty(password)) {
			return Message.error("密码为空");
		}
		if (StringUtils.isEmpty(checkPassword)) {
			return Message.error("确认密码为空");
		}
		
		password = password.trim();
		checkPassword = checkPassword.trim();
		
		if (!password.equals(checkPassword)) {
			return Message.error("两次输入密码不一致");
		}
		
		BUser curUser = this.getCurrentUser();
		
		// Setting is allowed only once: an account that already has a password must go through
		// /changePassword, which requires the old one.
		if (accountService.hasPass(curUser)) {
			return Message.error("你已经设置过密码");
		}
		// Uses the same session user as curUser above; only the account's password is written.
		String accountId = getCurrentUser().getAccountId();
		accountService.updatePswById(accountId, password);
		
		return Message.success("设置密码成功");
	}
	
	
	@RequestMapping("/changeUserInfo")
    @ResponseBody
	public Message changeMyInfo(HttpServletRequest request, BUser user) {
		
		if (StringUtils.isEmpty(user.getName())) {
			return Message.error("姓名不能为空");
		}
		
		// Email is optional: a blank value is accepted and still copied to the update below, while
		// a non-blank one must pass CommonUtil.isEmail.
		if (!StringUtils.isEmpty(user.getEmail()) && !CommonUtil.isEmail(user.getEmail()))
			return Message.error("邮箱格式不正确");

		BUser curUser = this.getCurrentUser();
		// A fresh object carrying only the id, name and email keeps the selective update from
		// writing any other bound request field, such as company or role, onto the user row.
		BUser updUser = new BUser();
		updUser.setUserId(curUser.getUserId());
		updUser.setName(user.getName());
		updUser.setEmail(user.getEmail());

		userService.updateEntitySelective(updUser);

		// Reloads the row and replaces the PC_CURRENT_USER session attribute so the session copy
		// shows the new name and email.
		curUser = userService.getEntityById(curUser.getUserId());
		request.getSession().setAttribute("PC_CURRENT_USER", curUser);
		return Message.success("资料修改成功");
	}
	
	
	@RequestMapping("/findByName")
    @ResponseBody
	public Message findByName(HttpServletRequest request, Pagination page, String searchKey) {
		
		BUser user = this.getCurrentUser();
		// When no pagination is bound, the first page is used with the h5_page_size setting,
		// defaulting to 10 rows.
		if (page == null)
			page = new Pagination(1L, PropertyConfigurer.getInteger("h5_page_size", 10));
		
		if (StringUtils.isNotBlank(searchKey)) {
			searchKey = searchKey.trim();
		} else {
			// A blank key becomes null, which is what is passed to the service when no name filter
			// is wanted.
			searchKey = null;
		}
		
		page = userService.findByName(searchKey, user.getCompanyId(), page);
		
		return Message.success("success", page);
		
	}
	
	@RequestMapping("/findBySendEmail")
    @ResponseBody
	public Message findBySendEmail(Pagination page, String searchKey) {

		BUser curUser = this.getCurrentUser();

		page = userService.findBySendEmail(page, curUser, searchKey);

		return Message.success("success", page);

	}
    
	@RequestMapping("/findByNameWithRight")
    @ResponseBody
	public Message findByNameWithRight(HttpServletRequest request, String keyword) {
		
		BUser user = this.getCurrentUser();
		// getPage reads paging from the request, with page 1 and 5 rows as the defaults given
		// here.
		Pagination page = this.getPage(request, 1, 5);
		
		if(keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}
		
		page = userService.findByNameWithRight(keyword, user, page);

		return Message.success("success", page);
		
	}
	
	@RequestMapping("/findByNameAndCustomer")
    @ResponseBody
	public Message findByNameAndCustomer(HttpServletRequest request, @RequestParam("keyword") String keyword,  @RequestParam("dataId[]") String[] dataId) {
		
		BUser user = this.getCurrentUser();
		Pagination page = this.getPage(request, 1, 5);
		
		if(keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}
		
		// The dataId array is passed to the service along with the trimmed keyword, company and
		// page; the three handlers below follow the same pattern for services, contacts and
		// opportunities.
		page = userService.findByNameAndCustomer(keyword, user.getCompanyId(), page, dataId);

		return Message.success("success", page);
	}
	
	@RequestMapping("/findByNameAndService")
    @ResponseBody
	public Message findByNameAndService(HttpServletRequest request, @RequestParam("keyword") String keyword,  @RequestParam("dataId[]") String[] dataId) {
		
		BUser user = this.getCurrentUser();
		Pagination page = this.getPage(request, 1, 5);
		
		if(keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}
		
		page = userService.findByNameAndService(page, keyword, user.getCompanyId(), dataId);

		return Message.success("success", page);
	}
	
	@RequestMapping("/findByNameAndContacts")
    @ResponseBody
	public Message findByNameAndContacts(HttpServletRequest request, @RequestParam("keyword") String keyword,  @RequestParam("dataId[]") String[] dataId) {
		
		BUser user = this.getCurrentUser();
		Pagination page = this.getPage(request, 1, 5);
		
		if(keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}
		
		page = userService.findByNameAndContacts(keyword, user.getCompanyId(), page, dataId);

		return Message.success("success", page);
	}
	
	@RequestMapping("/findByNameAndOpportunity")
    @ResponseBody
	public Message findByNameAndOpportunity(HttpServletRequest request, @RequestParam("keyword") String keyword,  @RequestParam("dataId[]") String[] dataId) {
		
		BUser user = this.getCurrentUser();
		Pagination page = this.getPage(request, 1, 5);
		
		if(keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}
		
		page = userService.findByNameAndOpportunity(keyword, user.getCompanyId(), page, dataId);

		return Message.success("success", page);
	}
	
	
	@RequestMapping("/findByKeyName")
    @ResponseBody
	public Message findByKeyName(HttpServletRequest request, String keyword) {
		
		BUser user = getCurrentUser();
		Pagination page = getPage(request);
		
		if(keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}
		
		// The page size is forced to 5 whatever the request asked for.
		page.setPageSize(5);
		
		// Admins search the whole company by name; everyone else gets a one-item list holding only
		// themselves, and the keyword is ignored.
		if(user.getIsAdmin()) {
			page = userService.findByName(keyword, user.getCompanyId(), page);
		}else{
			page.setList(Arrays.asList(user));
		}
		
		return Message.success("success", page);
	}

	@RequestMapping("/findByCommunication")
    @ResponseBody
	public Message findByCommunication(String commId) {
		// A communication id is required; the lookup is made in the context of the current user.
		if (StringUtils.isEmpty(commId)) {
			return Message.error("拜访报告不能为空");
		}
		List<BUser> userList  =  userService.findByCommunication(this.getCurrentUser(),commId);
		return Message.success("success", userList);
	}
	
	
	@RequestMapping("/findGuide")  
    @ResponseBody  
    public Message findGuide() {
		
		BUser curUser = getCurrentUser();
		Map<String, Object> result = new HashMap<String, Object>();
		
		// The response map always has these four keys, each holding the guide state the front end
		// uses to decide which prompt to show.
		result.put("featureGuide", userGuideService.getFeatureGuide(curUser));
		result.put("invitationGuide", userGuideService.getInvitationGuide(curUser));
		result.put("qrCodeGuide", getQrCodeGuide(curUser));
		result.put("passwordGuide", userGuideService.getPasswordGuide(curUser));
		
        return Message.success("success", result);
    }
	
	@RequestMapping("/hasPass")  
    @ResponseBody  
    public Message hasPass() {
		BUser curUser = getCurrentUser();
		return Message.success("success", accountService.hasPass(curUser));
    }
	
	@RequestMapping("/mergeGuide")  
    @ResponseBody  
    public Message mergeGuide(GuideType type, int step) {
		BUser curUser = getCurrentUser();
		
		switch (type) {
		case FEATURE:
			userGuideService.mergeFeatureGuide(curUser, step);
			break;
		default:
			userGuideService.mergeGuide(curUser, type);
			break;
		}
		return Message.success();
    }
	
	/**
	 * Builds the QR guide entry: needGuide is true only when the guide service reports the guide
	 * pending, haveSubscribe returns false and a non-empty image URL could be obtained, in which
	 * case qrImageUrl is also set.
	 */
	private Map<String, Object> getQrCodeGuide(BUser user) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		if(userGuideService.getQrCodeGuide(user)) {
			if (!weixinUserService.haveSubscribe(user)) {
				String qrImageUrl = getQrImageUrl(user.getUserId());
				if (StringUtils.isEmpty(qrImageUrl)) {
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
	 * 获取二维码url
	 * @param userId
	 * @return
	 */
	private String getQrImageUrl(String userId) {
		
		// 判断是否已有二维码
		WQrCode qrCode = weixinQrCodeService.getQrCodeByUser(userId);
		// No stored code for this user, so a new one is generated.
		if (qrCode == null) {
			// 创建二维码
			return createQr(userId);
		} else {
			String path = PropertyConfigurer.getString("qr_image_path", "");
			String imageName = qrCode.getId()+".jpg";
			// The image is looked up on disk as qr_image_path/<record id>.jpg, the same name
			// createQr writes.
			File file = new File(path+"/"+imageName);
			// A record whose image file is gone triggers a full regeneration, with a new record id
			// and scene id, instead of redrawing the old one.
			if (!file.exists()) {
				// 二维码图片不存在
				return createQr(userId);
			} else {
				return qrCode.getImageUrl();
			}
		}
	}
	
	/**
	 * 创建二维码图片
	 * @param userId
	 * @return
	 */
	private String createQr(String userId) {
		
		// 获取下一个场景值
		int maxSceneId = weixinQrCodeService.getMaxSceneId();
		// Stops before the scene id reaches the int limit: with maxSceneId at Integer.MAX_VALUE -
		// 1, maxSceneId+1 equals MAX_VALUE and an empty URL is returned.
		if (maxSceneId+1 >= Integer.MAX_VALUE) {
			return "";
		}
		// Scene ids come from the current maximum plus one, so each new code gets the next number
		// in sequence.
		int sceneId = maxSceneId+1;
		
		// 生成id
		String id = UUID.randomUUID().toString();
		
		// 获取二维码链接
		String qrUrl = weixinQrCodeService.getSimpleQrUrl(sceneId);
		// An empty URL from the service ends the attempt with "", which getQrCodeGuide reads as no
		// guide.
		if (StringUtils.isEmpty(qrUrl)) {
			return "";
		}
		String imageName = id+".jpg";
		// The file is written under qr_image_path, while the URL returned and stored is
		// /images/<name>, so that web path must serve the same directory.
		String qrImageUrl = PropertyConfigurer.getString("qr_image_path", "") + "/" + imageName;
		String logoImageUrl = PropertyConfigurer.getString("image_path", "") + "/logo.png";
		// 转换二维码
		try {
			// Draws the QR code for qrUrl with the logo from image_path/logo.png onto the target
			// file; on ServiceException nothing is saved and "" is returned.
			BarcodeFactory.encode(qrUrl, logoImageUrl, qrImageUrl);
		} catch (ServiceException e) {
			// 生成二维码失败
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
		
		// The record is saved only after the image exists, so a stored record normally has a file,
		// which getQrImageUrl checks again later.
		weixinQrCodeService.addEntity(addQrCode);
		
		return imageUrl;
	}
	
	@RequestMapping("/getInviteUrl")
	@ResponseBody
	public Message getInviteUrl() {
		
		BUser curUser = getCurrentUser();
		// Each call creates a new invite log entry, so every request yields a distinct link.
		CInviteLog inviteLog = inviteLogService.createInvite(curUser);
		// With server_address S and invite id X the link is S/user/invite?inviteId=X, the prefix
		// sendInviteEmail checks.
		String inviteUrl = PropertyConfigurer.getString("server_address", "") 
				+ "/user/invite?inviteId=" 
				+ inviteLog.getId();
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("userName", curUser.getName());
		result.put("companyName", curUser.getCompanyName());
		result.put("inviteUrl", inviteUrl);
		
		return Message.success("success", result);
	}
	
	@RequestMapping("/sendInviteEmail")
	@ResponseBody
	public Message sendInviteEmail(String inviteUrl, String emails) {
		
		if (StringUtils.isEmpty(inviteUrl)) {
			return Message.error("邀请链接为空");
		}
		// Only links starting with this server's invite prefix are mailed.
		if (!inviteUrl.startsWith(PropertyConfigurer.getString("server_address", "") + "/user/invite?inviteId=")) {
			return Message.error("邀请链接不正确");
		}
		
		if (StringUtils.isEmpty(emails)) {
			return Message.error("邮箱为空");
		}
		
		// Addresses are one per line; each line, as split, becomes a recipient and an email
		// parameter.
		String[] allEmail = emails.split("\n");
		
		BUser curUser = getCurrentUser();
		
		Map<String, String> data = new HashMap<String, String>();
		// The subject and the userName and companyName entries are the same for every recipient,
		// while inviteUrl and email are overwritten on each pass of the loop.
		String mailSubject = curUser.getName()+"邀请你加入【"+ curUser.getCompanyName() +"】";
		data.put("userName", curUser.getName());
		data.put("companyName", curUser.getCompanyName());
		String resultUrl = null;
		for (int i=0; i<allEmail.length; i++) {
			// The recipient address is appended as an email parameter, which toInvite passes to
			// the page to prefill the form.
			resultUrl = inviteUrl+"&email="+allEmail[i];
			data.put("inviteUrl", resultUrl);
			data.put("email", allEmail[i]);
			// A failed send is printed and the loop moves on, so the reply reports success even if
			// some or all addresses failed.
			try {
				mailSendService.send("saas", "invite_user", allEmail[i], data, mailSubject);
			} catch (AppleException e) {
				e.printStackTrace();
			}
		}
		
		return Message.success("success", "邮件发送成功");
	}
	
	@RequestMapping(value = "/invite")
	public String toInvite(HttpSession session, Model model, String inviteId, String email) {
		try {
			CInviteLog inviteLog = inviteLogService.getEntityById(inviteId);
			if (inviteLog != null) {
				// A link is valid only if the log exists, isVaildInvite accepts it and the inviter
				// still exists and is not deleted; each failing case sets isVaild false and a
				// message instead of throwing.
				if (inviteLogService.isVaildInvite(inviteId)) {
					BUser inviterUser = userService.getById(inviteLog.getUserId());
					if (inviterUser != null && !inviterUser.getIsDelete()) {
						model.addAttribute("isVaild", true);
						model.addAttribute("inviterUser", inviterUser);
						// Records the inviter in the session; addInvite rejects any request whose
						// inviter does not match this value, so the link must be opened in the
						// same session first.
						session.setAttribute("SESSION_INVITER", inviterUser.getUserId());
						model.addAttribute("email", email);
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
	
	@RequestMapping("/addInvite")
	@ResponseBody
	public Message addInvite(HttpSession session, HttpServletResponse response, BUser invited, String inviter, String authenticode) {
		
		if (StringUtils.isEmpty(inviter)) {
			return Message.error("邀请人不存在");
		}
		// 只能通过本会话打开过的有效邀请链接加入
		if (!inviter.equals(session.getAttribute("SESSION_INVITER"))) {
			return Message.error("邀请链接已经失效");
		}
		
		// code is the dialing area code and mobile the phone number; both go to the captcha check
		// and the new user.
		String code = invited.getCode();
		String mobile = invited.getMobile();
		
		if (StringUtils.isEmpty(code)) {
			return Message.error("区号为空");
		}
		
		if (StringUtils.isEmpty(mobile)) {
			return Message.error("手机号为空");
		}
		
		if (StringUtils.isEmpty(invited.getName())) {
			return Message.error("用户姓名为空");
		}
		
		if (StringUtils.isEmpty(invited.getEmail())) {
			return Message.error("用户邮箱为空");
		}
		
		if (StringUtils.isEmpty(authenticode)) {
			return Message.error("验证码为空");
		}
		
		// The SMS captcha is checked for this area code and mobile under "saas" before any user is
		// created; a false result falls through to the final error.
		boolean isVaild = captchaService.checkCaptcha("saas", code, mobile, authenticode);
		if (isVaild) {
			try {
				BUser inviterUser = userService.getById(inviter);
				BUser addUser = new BUser();
				// The new user joins the inviter's company as a non-admin with status 1, source
				// PC_INVITE and the company's default role.
				addUser.setCompanyId(inviterUser.getCompanyId());
				addUser.setCompanyName(inviterUser.getCompanyName());
				addUser.setName(invited.getName());
				addUser.setCode(code);
				addUser.setMobile(mobile);
				addUser.setEmail(invited.getEmail());
				addUser.setIsAdmin(false);
				addUser.setStatus(1);
				addUser.setSource("PC_INVITE");
				BRole role = roleService.getDefaultRole(inviterUser.getCompanyId());
				addUser.setRoleId(role.getRoleId());
				addUser.setRoleName(role.getRoleName());
				
				BUser curUser = userService.addInviteUser(addUser, inviterUser);
				// A successful join logs the new user straight into this session.
				loginHelper.login(session, response, curUser);
				
				return Message.success();
			} catch (AppleException e) {
				// A REPEAT code from the service means the mobile is already registered; every
				// other failure gets a generic message.
				if (e.getCode().equals("REPEAT")) {
					 return Message.error("该手机号已加入，请确认手机号是否正确");
				} else {
					return Message.error("邀请加入失败");
				}
			}
		}
		return Message.error("验证码不正确");
	}

	@RequestMapping("/findManager")
	@ResponseBody
	public Message findManager(){
		BUser curUser = getCurrentUser();
		
		List<BUser> userList = userService.findManager(curUser);
		
		return Message.success("success", userList);
	}
	
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Dates bind strictly as yyyy-MM-dd: non-lenient parsing rejects values such as a 30th of
		// February instead of rolling them over, and allowEmpty true binds an empty field as null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false); 
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true)); 
	}
}
