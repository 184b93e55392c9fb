/*
 * Returns a page of emails for the current user, optionally filtered by a keyword, through
 * IEmailService.findByEmail, wrapped in a success Message.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IEmailService;
import com.belvinex.saas.crm.common.web.BaseController;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 * 邮件相关
 * <p>
 * 
 */
@Controller
@RequestMapping("/email")
public class EmailController extends BaseController {

	@Resource
	private IEmailService emailService;
	
	/**
	 * 查询邮件列表
	 * 
	 * @param request
	 * @param keyword
	 * @return Message
	 */
	@RequestMapping(value = "/findByKeyword")
	@ResponseBody
	public Message findByKeyword(HttpServletRequest request, String keyword) {
		BUser user = getCurrentUser();

		// 查询最近5次
		Pagination page = getPage(request, 1L, 5L);
		// 设置关键字
		if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
			keyword = null;
		} else {
			keyword = keyword.trim();
		}

		// The keyword arrives here as null when it was null or only whitespace, and trimmed
		// otherwise, so "  abc " becomes "abc". The Pagination returned by the service replaces
		// the one built above and is sent back as the response data.
		page = emailService.findByEmail(keyword, user, page);
		return Message.success("success", page);
	}
}
