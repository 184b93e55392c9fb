/*
 * Serves the mailbox endpoints under /email as JSON Message responses: binding and refreshing a
 * mailbox, listing, searching and reading stored mail, sending, replying, forwarding, drafting,
 * bulk state changes and attachment upload. Each handler gets the current user from BaseController
 * and usually writes that user's id onto the bound request object. It then hands the object to one
 * of the injected mail services and wraps the result in a Message. Most handlers catch any
 * exception, log it and return a generic error. Mailbox login and refresh instead pass
 * ServiceException messages back to the client unchanged.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Attachment;
import com.belvinex.biz.crm.model.EmailMessageVO;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CEmailMessage;
import com.belvinex.biz.crm.pojo.CMailInfo;
import com.belvinex.biz.crm.service.IEmailReceiveService;
import com.belvinex.biz.crm.service.IEmailSendService;
import com.belvinex.biz.crm.service.IEmailService;
import com.belvinex.biz.crm.service.IMailInfoService;
import com.belvinex.biz.crm.util.AzureUtil;
import com.belvinex.biz.crm.util.date.DateUtil;
import com.belvinex.saas.crm.common.util.FileUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/email")
public class EmailController extends BaseController {

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes. checkFile rejects only sizes strictly greater than this,
	 * so a file of exactly this size is accepted.
	 */
	public static final long MAX_FILE_SIZE = 5 * 1024 * 1024;
	
	/**
	 * The four services divide the work: sending and state changes go through emailSendService,
	 * mailbox login and stored-mail queries through emailReceiveService, mailbox records through
	 * mailInfoService, and keyword lookup through emailService.
	 */
	@Resource
	private IEmailSendService emailSendService;
	@Resource
	private IEmailReceiveService emailReceiveService;
	@Resource
	private IMailInfoService mailInfoService;
	@Resource
	private IEmailService emailService;
	
	@RequestMapping("/findByKeyword")
	@ResponseBody
	public Message findByKeyword(HttpServletRequest request, String keyword) {
		BUser user = getCurrentUser();
		// The page comes from BaseController.getPage with the values 1 and 5, not from a bound
		// Pagination parameter as in the other list handlers.
		Pagination page = getPage(request, 1, 5);

		// A null, empty or whitespace-only keyword becomes null, so the service never receives a
		// blank string. Otherwise surrounding spaces are removed, e.g. "  sales " is passed as
		// "sales".
		if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}

		// The service returns the page it filled, and that replaces the local one.
		page = emailService.findByEmail(keyword, user, page);
		
		return Message.success("success", page);
	}
	
	/**
	 * 获取登陆的邮箱账号信息
	 * =================================================
	 * 执行步骤: 
	 * 1. 获取当前用户
	 * 2. 查找所有邮件信息
	 * 3. 判断邮件信息是否为空
	 * @param session
	 * @return
	 */
	@RequestMapping("/getMail")
	@ResponseBody
	public Message getShowSet(HttpSession session) {
		try {
			//判断是否需要绑定邮箱
			BUser user = getCurrentUser();
			Map<String, Object> result = new HashMap<>();
			
			List<CMailInfo> mailList = mailInfoService.findByUser(user);
			// needShowSet is true only when the lookup gives null or an empty list. The list
			// itself is returned next to the flag in both cases.
			boolean needShowSet = false;
			if (mailList == null || mailList.isEmpty()) {
				needShowSet = true;
			}
			result.put("needShowSet", needShowSet);
			result.put("mail", mailList);
			return Message.success("success", result);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}

	/**
	 * 验证邮箱账号
	 * ===========================================
	 * 执行步骤:
	 * 1. 判断邮箱信息是否存在
	 * 2. 验证绑定邮箱账号和密码 以及 获取收件邮件
	 * @param mailInfo
	 * @return
	 */
	@RequestMapping("/login")
	@ResponseBody
	public Message verifyMail(CMailInfo mailInfo) {
		try {
			if (mailInfo == null) {
				return Message.error("请输入邮箱账号和密码");
			}

			// The user id is always overwritten from the session, so whatever userId the request
			// bound is replaced before the service sees it.
			mailInfo.setUserId(getCurrentUser().getUserId());
			// The false flag is the only difference from /refresh, which passes true for the same
			// mailbox data.
			emailReceiveService.receiveEmail(mailInfo, false);
		} catch (ServiceException e) {
			// ServiceException text is shown to the client as-is. Any other exception is logged
			// and reported only as a generic system error.
			return Message.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}

		return Message.success();
	}
	
	/**
	 * 刷新邮箱账号
	 * =======================================
	 * 执行步骤:
	 * 1. 判断邮箱信息是否存在
	 * 2.邮箱验证
	 * @param mailInfo
	 * @return
	 */
	@RequestMapping("/refresh")
	@ResponseBody
	public Message refreshMail(CMailInfo mailInfo) {
		try {
			if (mailInfo == null) {
				return Message.error("请输入邮箱账号和密码");
			}

			mailInfo.setUserId(getCurrentUser().getUserId());
			// Same flow as /login, except the service is called with true.
			emailReceiveService.receiveEmail(mailInfo, true);
		} catch (ServiceException e) {
			return Message.error(e.getMessage());
		}  catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}

		return Message.success();
	}

	/**
	 * 邮件列表检索
	 * ===============================
	 * 执行步骤:
	 * 1. 判断邮箱是否存在
	 * 2. 邮箱业务数据查询
	 * @param emailMessage
	 * @param page
	 * @return
	 */
	@RequestMapping("/find")
	@ResponseBody
	public Message findEmails(CEmailMessage emailMessage, Pagination page) {
		
		// This null check sits outside the try block, so it returns its own message rather than
		// the generic error.
		if (emailMessage == null) {
			return Message.error("请选择邮箱！");
		}
		try {
			emailMessage.setUserId(getCurrentUser().getUserId());
			// The Pagination bound from the request goes into the service, and the page the
			// service returns is what the client receives.
			page = emailReceiveService.findEmails(emailMessage, page);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
		
		return Message.success("success", page);
	}
	
	/**
	 * 邮件搜索
	 * =======================================
	 * 执行步骤:
	 * 1. 判断邮箱是否存在
	 * 2. 邮箱业务数据查询
	 * @param emailMessage
	 * @param page
	 * @param key
	 * @return
	 */
	@RequestMapping("/search")
	@ResponseBody
	public Message searchEmail(CEmailMessage emailMessage , Pagination page, String key) {
		// An empty or null key returns at once with an empty list on the bound page and never
		// calls the service. This check runs before the mailbox check, so an empty key succeeds
		// even without a selected mailbox.
		if (StringUtils.isEmpty(key)) {
			page.setList(new ArrayList<>(0));
			return Message.success("success", page);
		}
		if (emailMessage == null) {
			return Message.error("请选择邮箱！");
		}
		
		try {
			emailMessage.setUserId(getCurrentUser().getUserId());
			page = emailReceiveService.findEmailByName(emailMessage, page, key);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
		
		return Message.success("success", page);
	}
	
	/**
	 * 邮件详情获取
	 * ===================================
	 * 执行步骤:
	 * 1. 判断邮箱信息是否存在
	 * 2. 根据邮箱id获取邮件信息
	 * @param emailMessage
	 * @return
	 */
	@RequestMapping("/get")
	@ResponseBody
	public Message getEmail(CEmailMessage emailMessage) {
		
		if (emailMessage == null) {
			return Message.error("请选择邮箱！");
		}

		try {
			emailMessage.setUserId(getCurrentUser().getUserId());
			// The service builds the detail view object from the message fields and the stamped
			// user id.
			EmailMessageVO emailMessageVO = emailReceiveService.getEmailInfo(emailMessage);
			return Message.success("success", emailMessageVO);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
		
	}

	/**
	 * 发送邮件
	 * ============================================
	 * 执行步骤:
	 * 1. 邮件验证
	 * 2. 发送邮件
	 * @param emailMessage
	 * @return
	 */
	@ResponseBody
	@RequestMapping("/send")
	public Message sendEmail(CEmailMessage emailMessage) {
		// validEmail returns null when the message passes and otherwise the error Message, which
		// is returned unchanged.
		Message validResult = validEmail(emailMessage);
		if (validResult != null) {
			return validResult;
		}
		emailMessage.setUserId(getCurrentUser().getUserId());

		// The service reports success as a boolean; false becomes the generic error. Exceptions
		// are not caught in this method.
		boolean sendEmail = emailSendService.sendEmail(emailMessage);
		if (sendEmail) {
			return Message.success();
		} else {
			return Message.error("系统错误");
		}
	}
	
	/**
	 * 回复邮件
	 * ====================================
	 * 执行步骤:
	 * 1. 邮箱验证
	 * 2. 回复邮件
	 * @param emailMessage
	 * @param mailInfo
	 * @return
	 */
	@ResponseBody
	@RequestMapping("/replay")
	public Message replyEmail(CEmailMessage emailMessage, CMailInfo mailInfo) {
		// The mailbox is checked before the message, so a request missing both reports the mailbox
		// error.
		if (mailInfo == null) {
			return Message.error("请选择邮箱！");
		}
		if (emailMessage == null) {
			return Message.error("请选择邮件！");
		}

		emailMessage.setUserId(getCurrentUser().getUserId());
		// Only the message gets the session user id; mailInfo is passed on exactly as bound.
		boolean replyMessage = emailSendService.replyMessage(emailMessage, mailInfo);
		if (replyMessage) {
			return Message.success();
		} else {
			// Unlike /send, failure here returns an error with no message text.
			return Message.error();
		}
	}

	/**
	 * 转发邮件
	 * =====================================
	 * 执行步骤:
	 * 1. 邮箱验证
	 * 2. 转发邮件
	 * @param emailMessage
	 * @param mailInfo
	 * @return
	 */
	@ResponseBody
	@RequestMapping("/transpond")
	public Message transpondEmail(CEmailMessage emailMessage, CMailInfo mailInfo) {
		if (mailInfo == null) {
			return Message.error("请选择邮箱！");
		}
		if (emailMessage == null) {
			return Message.error("请选择邮件！");
		}

		emailMessage.setUserId(getCurrentUser().getUserId());
		boolean transpondMessage = emailSendService.transpondMessage(emailMessage, mailInfo);
		if (transpondMessage) {
			return Message.success();
		} else {
			return Message.error();
		}

	}
	
	/**
	 * 存至草稿箱
	 * ==============================================
	 * 执行步骤:
	 * 1. 保存草稿
	 * @param emailMessage
	 * @return
	 */
	@ResponseBody
	@RequestMapping("/draft")
	public Message saveDraft(CEmailMessage emailMessage) {
		try {
			emailMessage.setUserId(getCurrentUser().getUserId());
			emailSendService.saveDraft(emailMessage);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
		return Message.success();
	}
	
	/**
	 * 批量处理邮件
	 * ====================================
	 * 执行步骤:
	 * 1. 判断邮箱是否存在
	 * 2. 判断邮箱id是否存在
	 * 3. 判断处理方式是否存在
	 * 4. 处理邮箱状态
	 * @param ids
	 * @param emailFolder
	 * @return
	 */
	@ResponseBody
	@RequestMapping("/deal")
	public Message deleteEmail(String[] ids, String emailFolder) {
		// Ids are checked before the folder value, so a request missing both reports only the id
		// error.
		if (ids == null || ids.length < 1) {
			return Message.error("请选择邮箱！");
		}
		if (StringUtils.isEmpty(emailFolder)) {
			return Message.error("请选择操作！");
		}

		try {
			// The whole current user object is passed here, not just its id as in the
			// single-message handlers.
			emailSendService.quantityDealEmailState(getCurrentUser(), ids, emailFolder);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}

		return Message.success();
	}
	
	/**
	 * 邮件处理
	 * ================================================
	 * 执行步骤:
	 * 1. 判断邮箱id是否存在
	 * 2. 判断邮箱处理方式是否存在
	 * 3. 处理邮箱状态
	 * @param emailIds
	 * @param emailFlag
	 * @return
	 */
	@ResponseBody
	@RequestMapping("/handle")
	public Message handleEmail(String[] emailIds, String emailFlag) {
		if (emailIds == null || emailIds.length < 1) {
			return Message.error("请选择邮件！");
		}
		if (StringUtils.isEmpty(emailFlag)) {
			return Message.error("请选择操作！");
		}

		try {
			// Same shape as /deal, but the flag goes to quantityHandleEmail.
			emailSendService.quantityHandleEmail(getCurrentUser(), emailIds, emailFlag);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}

		return Message.success();
	}
	/**
	 * 封装验证邮件类
	 * @param emailMessage
	 * @return
	 */
	private Message validEmail(CEmailMessage emailMessage) {
		// Fields are checked in a fixed order: recipient, sender, subject, content. Only the first
		// empty one is reported, e.g. a message missing both subject and content gets the subject
		// error.
		if (emailMessage == null) {
			return Message.error("请填写邮件！");
		}
		if (StringUtils.isEmpty(emailMessage.getToAddress())) {
			return Message.error("收件人不能为空！");
		}
		if (StringUtils.isEmpty(emailMessage.getFromAddress())) {
			return Message.error("发件人不能为空！");
		}
		if (StringUtils.isEmpty(emailMessage.getSubject())) {
			return Message.error("标题不能为空！");
		}
		if (StringUtils.isEmpty(emailMessage.getContent())) {
			return Message.error("正文不能为空！");
		}
		return null;
	}
	/**
	 * 上传文件
	 * @param uploadFiles
	 * @param mailInfo
	 * @return
	 */
	@RequestMapping("/file/upload")
	@ResponseBody
	public Message upload(MultipartFile[] uploadFiles, CMailInfo mailInfo) {
		// A null or empty file array is the only case that returns the upload-failure error
		// without inspecting any file.
		if (uploadFiles != null && uploadFiles.length > 0) {
			// Results keep the order of the submitted files, one Attachment per index.
			Attachment[] files = new Attachment[uploadFiles.length];
			for (int i = 0; i < uploadFiles.length; i++) {
				MultipartFile uploadFile = uploadFiles[i];
				// One file that fails checkFile aborts the whole request with an error. Files
				// earlier in the array have already been stored by then.
				if (!checkFile(uploadFile)) {
					return Message.error("文件不存在或文件过大！");
				}
				String fileName = uploadFile.getOriginalFilename();
				// Files are grouped by the current day, formatted as yyyyMMdd, and then by the
				// mailbox address from the bound mailInfo.
				String path = "attachment/" + DateUtil.DateToString(new Date(), "yyyyMMdd") + "/" + mailInfo.getMailAddress();
				InputStream inputStream = null;
				Attachment file = new Attachment();
				file.setFileName(fileName);
				// The stored URL is AzureUtil.EMAIL_URL joined with the folder path built above.
				file.setFileUrl(AzureUtil.EMAIL_URL + path);
				file.setFileSize(FileUtil.formatFileSize(uploadFile.getSize()));
				try {
					inputStream = uploadFile.getInputStream();
					// FileUtil.uploadFile receives the original file name, so two uploads with the
					// same name on the same day to the same mailbox share a target path.
					FileUtil.uploadFile(fileName, inputStream, path);
					
					file.setIsSuccess(true);
				} catch (ServiceException | IOException e) {
					log.error(e.getMessage(), e);
					// A storage failure does not stop the loop. The file is marked unsuccessful
					// and the overall response is still "upload succeeded", so clients must read
					// each isSuccess.
					file.setIsSuccess(false);
				}
				
				files[i] = file;
			}

			return Message.success("文件上传成功", files);
		} else {
			return Message.error("文件上传失败！");
		}
	}
	
	/**
	 * 验证文件是否符合格式以及文件的大小
	 * @param file
	 * @return
	 */
	private boolean checkFile(MultipartFile file) {
		String fileName = file.getOriginalFilename();
		long size = file.getSize();
		// A missing name or an empty file fails first. Unlike FileController, no file-type check
		// is made here.
		if (StringUtils.isEmpty(fileName) || 0 == size) {
			return false;
		}
		if (size > MAX_FILE_SIZE) {
			return false;
		}
		return true;
	}
}
