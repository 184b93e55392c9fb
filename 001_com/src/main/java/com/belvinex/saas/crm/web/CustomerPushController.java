/*
 * Handles the Weixin page and AJAX actions for customer push records. detail marks a push as read,
 * shows it only to the user it was pushed to, and lists the crawl results for its customer.
 * usefull saves a crawl result as the current user's customer and then marks the push useful.
 * careless and reason record that the user does not want the push.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.CCustomerPush;
import com.belvinex.biz.crm.service.ICrawleResultService;
import com.belvinex.biz.crm.service.ICustomerPushService;
import com.belvinex.saas.crm.common.util.WeixinAPI;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/customerPush")
public class CustomerPushController extends BaseController {

	@Resource
	private ICustomerPushService customerPushService;

	@Resource
	private ICrawleResultService crawleResultService;

	@Resource
	private WeixinAPI weixinAPI;

	/**
	 * 获取客户推送详情 微信页面
	 */
	@RequestMapping("/detail")
	public String detail(HttpSession session, Model model, String id) {
		// 标记为已读并取出推送
		CCustomerPush push = customerPushService.updateReadThenGet(id);
		// A missing push and a push addressed to another user both lead to the no-right page.
		if (push != null && push.getForUserId().equals(getCurrentUser().getUserId())) {
			List<CrawleResultVO> resultList = crawleResultService.findByForCustomerId(push.getForCustomerId());

			model.addAttribute("push", push);
			model.addAttribute("resultList", resultList);
			model.addAttribute("size", resultList.size());

		} else {
			model.addAttribute("msg", "该数据不是你的，你无权查看");
			return "/common/noRight";
		}
		return "/recommend/push_detail";
	}

	/**
	 * 客户推送有用
	 * 
	 * @param session
	 * @param resultId
	 * @param pushId
	 * @return
	 */
	@RequestMapping("/usefull")
	@ResponseBody
	public Message usefull(HttpSession session, String resultId, String pushId) {
		boolean canShare = false;

		try {
			// 每个会话只有第一次可以分享
			Object obj = session.getAttribute("canShare");
			// The session attribute works as a once-per-session flag. It is absent only on the
			// first call, which then stores false. Later calls in the same session find a non-null
			// value, so canShare stays false.
			if (obj == null) {
				canShare = true;
				session.setAttribute("canShare", false);
			}
			crawleResultService.saveToCustomer(getCurrentUser(), resultId);
			// 将该推送标记为有用
			customerPushService.updateUsefull(pushId);
		} catch (ServiceException e) {
			// Known service error codes map to user-facing messages; any other code returns the
			// exception's own message.
			if ("CUSTOMER_EXIST".equals(e.getCode())) {
				return Message.error("该客户已存在，不需要重复保存");
			} else if ("NO_RIGHT".equals(e.getCode())) {
				return Message.error("你无权操作该数据");
			} else {
				e.printStackTrace();
				return Message.error(e.getMessage());
			}
		}

		// Reached only when both saves succeed; the data tells the page whether this call was the
		// first in the session.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("canShare", canShare);
		return Message.success("已保存为我的客户和联系人", result);
	}

	/**
	 * 忽略本条推送数据
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping("/careless")
	@ResponseBody
	public Message careless(String id) {
		customerPushService.notCare(id);
		return Message.success();
	}

	/**
	 * 不需要此类客户的原因
	 * 
	 * @param id
	 * @param reason
	 */
	@RequestMapping("/reason")
	@ResponseBody
	public Message reason(String id, String reason) {
		// The reason is saved only when both id and reason are non-empty; success is returned in
		// every case.
		if (!StringUtils.isEmpty(id)) {
			if (!StringUtils.isEmpty(reason))
				customerPushService.saveReason(id, reason);
		}

		return Message.success();
	}
}
