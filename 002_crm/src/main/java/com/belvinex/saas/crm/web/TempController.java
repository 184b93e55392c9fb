/*
 * Root-mapped endpoints for trial visitors. One stores a visitor's email with the HTTP session id
 * and marks the browser with an ExperienceUserEmail cookie. Another answers from that cookie alone
 * whether an email was already given. A third records that a sent mail was opened and then serves
 * a blank image.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.service.ITempService;
import com.belvinex.saas.crm.common.util.CookieUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("")
public class TempController extends BaseController {

	@Resource
	private ITempService tempService;

	/**
	 * 添加体验用户的邮箱
	 * 
	 * @param request
	 * @param email
	 * @return
	 */
	@RequestMapping("/addExperienceUserEmail")
	@ResponseBody
	public Message addExperienceUserEmail(HttpServletRequest request,
			HttpServletResponse response, String email) {
		try {
			tempService.addExperienceUserEmail(email, request.getSession()
					.getId());
			// The cookie is set only after the service call returns, so a failed store leaves no
			// cookie and the check below still reports no email.
			CookieUtil.saveCookie(response, "ExperienceUserEmail", email);
			return Message.success("success");
		} catch (Exception e) {
			e.printStackTrace();
			return Message.error("error");
		}
	}

	/**
	 * 检查体验用户是否已经提交了邮箱
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping("/checkExperienceUserEmail")
	@ResponseBody
	public Message checkExperienceUserEmail(HttpServletRequest request) {
		String email = CookieUtil.getCookie(request, "ExperienceUserEmail");
		if (StringUtils.isEmpty(email)) {
			return Message.error("未提交邮箱");
		}
		return Message.success("已经提交邮箱");
	}

	/**
	 * 对客户发送的邮件进行打开统计
	 * 
	 * @param request
	 * @param reader
	 * @param emailId
	 * @return
	 */
	@RequestMapping("/readEmail")
	public String readEmail(HttpServletRequest request,
			HttpServletResponse response, String reader, String emailId) {
		try {
			tempService.addEmailReadRecord(reader, emailId);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		// The blank image is forwarded whether or not the record was saved, so the image loads the
		// same either way.
		return "forward:/images/blank.png";
	}
}
