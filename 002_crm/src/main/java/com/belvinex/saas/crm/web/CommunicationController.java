/*
 * A Spring MVC controller under /communication that handles visit reports: creating, updating and
 * drafting them, listing and fetching them, deleting them, their comments, share lists, remembered
 * mail addresses and review marking. Almost every endpoint takes the current user from
 * BaseController, delegates to ICommunicationService and wraps the result in a JSON Message.
 * Several handlers pass ServiceException text through to the client, while other exceptions are
 * logged and replaced by a generic error text. add and update share validComm, which both checks
 * the VO and fills derived fields such as parsed times, a customer name fallback and the share
 * array, so it must run before the service call. initBinder fixes how Date request parameters are
 * parsed for every handler here.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CommunicationComment;
import com.belvinex.biz.crm.model.CommunicationVO;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CCommunicationComment;
import com.belvinex.biz.crm.pojo.CCommunicationShare;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CMailLog;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IMailLogService;
import com.belvinex.biz.crm.util.date.DateStyle;
import com.belvinex.biz.crm.util.date.DateUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/communication")
public class CommunicationController extends BaseController {
	
	@Resource
	private ICommunicationService communicationService;
	@Resource
	private ICustomerService customerService;
	@Resource
	private IContactsService contactsService;
	/**
	 * Mail-log entries handled here are always scoped by the type key "COMMUNICATION", shared by
	 * the find, save and clear endpoints.
	 */
	@Resource
	private IMailLogService mailLogService;

	/**
	 * Renders the index view with a flag, computed by the service for the current user, that says
	 * whether the user may review reports.
	 */
	@RequestMapping
	public String index(Model model){
		model.addAttribute("haveReviewRight", communicationService.haveReviewRight(getCurrentUser()));
		return "communication/comm_index";
	}
	
	/**
	 * The type parameter selects a lookup by customer or by contacts for the given id. Any other
	 * value, including null, returns an error without calling the service.
	 */
	@RequestMapping("/findTab")
	@ResponseBody
	public Message findTab(String type, String dataId) {
		BUser curUser = getCurrentUser();
		if ("customer".equals(type)) {
			List<CCommunication> commList = communicationService.findByCustomer(curUser, dataId);
			return Message.success("success", communicationService.transferToVOList(commList));
		} else if ("contacts".equals(type)) {
			List<CCommunication> commList = communicationService.findByContacts(curUser, dataId);
			return Message.success("success", communicationService.transferToVOList(commList));
		} else {
			return Message.error("参数错误");
		}
	}

	/**
	 * validComm returns null when the VO passes; otherwise its error Message is returned unchanged
	 * and nothing is created. On success the message echoes the theme and carries the new entity.
	 */
	@RequestMapping("/add")
	@ResponseBody
	public Message add(CommunicationVO communication) {
		Message validResult = null;
		try {
			validResult = validComm(communication);
			if (validResult != null) {
				return validResult;
			}
			CCommunication newComm = communicationService.createCommunication(getCurrentUser(), communication);
			return Message.success(new StringBuilder("添加拜访报告【")
								 .append(communication.getTheme())
								 .append("】成功").toString(), newComm);
		} catch (ServiceException e) {
			return Message.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}

	/**
	 * Follows the same validation path as add, but the success Message carries no data, only the
	 * echoed theme.
	 */
	@RequestMapping("/update")
	@ResponseBody
	public Message update(CommunicationVO communication) {
		try {
			Message validResult = null;
			validResult = validComm(communication);
			if (validResult != null) {
				return validResult;
			}
			communicationService.update(getCurrentUser(), communication);
			return Message.success(new StringBuilder("修改拜访报告【")
								 .append(communication.getTheme())
								 .append("】成功").toString());
		} catch (ServiceException e) {
			return Message.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}
	
	/**
	 * A lighter check than validComm: only the theme is required, and the times are parsed only
	 * when supplied, so a partly filled report can be saved. This handler has no ServiceException
	 * branch, so any failure becomes the generic system error.
	 */
	@RequestMapping("/addToDraft")
	@ResponseBody
	public Message addToDraft(CommunicationVO communication) {
		try {
			if (StringUtils.isEmpty(communication.getTheme())) {
				return Message.error("标题不能为空");
			}
			if (StringUtils.isNotEmpty(communication.getStartTime())) {
				communication.setCommStartTime(DateUtil.StringToDate(communication.getStartTime(), DateStyle.HH_MM));
			}
			if (StringUtils.isNotEmpty(communication.getEndTime())) {
				communication.setCommEndTime(DateUtil.StringToDate(communication.getEndTime(), DateStyle.HH_MM));
			}
			
			// When neither a customer id nor a name was chosen, the raw search text becomes the
			// customer name; for example, a user who typed a name without picking a match still
			// gets it saved.
			if (StringUtils.isEmpty(communication.getCustomerId()) && StringUtils.isEmpty(communication.getCustomerName())) {
				communication.setCustomerName(communication.getCustomerSearchKey());
			}
			
			if (StringUtils.isNotEmpty(communication.getShareIds())) {
				// Splits a semicolon-separated id list; with commons-lang, "a;;b" yields ["a","b"]
				// because adjacent separators produce no empty tokens.
				communication.setShareArray(StringUtils.split(communication.getShareIds(), ";"));
			}
			CCommunication comm = communicationService.addToDraft(communication, getCurrentUser());
			return Message.success(new StringBuilder("保存拜访报告【")
								 .append(communication.getTheme())
								 .append("】草稿成功").toString(), comm);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}
	
	@RequestMapping("/findByDate")
	@ResponseBody
	public Message findByDate(Date startDate, Date endDate) {
		if (startDate == null || endDate == null) {
			return Message.error("日志周报日期不能为空");
		}
		int intervalDays = DateUtil.getIntervalDays(startDate, endDate);
		if (startDate.getTime() > endDate.getTime()) {
			return Message.error("起始日期不能大于截止日期");
		}
		// Only an interval from 0 to 6 days, as counted by DateUtil, passes; a span that DateUtil
		// counts as 7 days or more is refused.
		if (intervalDays < 0 || intervalDays >= 7) {
			return Message.error("请选择时间区间为一周内");
		}
		List<CCommunication> communications = communicationService.findByDate(getCurrentUser(), startDate, endDate);
		return Message.success("查询拜访报告成功", communications);
	}

	/**
	 * Checks run in a fixed order, and the first failure is returned as an error Message: null VO,
	 * theme, date, type, time strings, parsed times, time order, then customer. null means the VO
	 * is valid. The VO is also mutated (commStartTime, commEndTime, customerName, shareArray), and
	 * the service relies on those fields.
	 */
	private Message validComm(CommunicationVO communication) {
		if (communication == null) {
			return Message.error("请填写拜访报告");
		}
		if (StringUtils.isEmpty(communication.getTheme())) {
			return Message.error("标题不能为空");
		}
		if (communication.getCommTime() == null) {
			return Message.error("日期不能为空");
		}
		if (StringUtils.isEmpty(communication.getCommType())) {
			return Message.error("方式不能为空");
		}
		
		if (StringUtils.isEmpty(communication.getStartTime()) || StringUtils.isEmpty(communication.getEndTime())) {
			return Message.error("拜访时间不能为空");
		}
		
		// The start and end times are parsed in the HH_MM style, and a parse that yields null is
		// caught by the check on the next line.
		communication.setCommStartTime(DateUtil.StringToDate(communication.getStartTime(), DateStyle.HH_MM));
		communication.setCommEndTime(DateUtil.StringToDate(communication.getEndTime(), DateStyle.HH_MM));
		if (communication.getCommStartTime() == null || communication.getCommEndTime() == null) {
			return Message.error("拜访时间不能为空");
		} else if (communication.getCommStartTime().getTime() >= communication.getCommEndTime().getTime()) {
			return Message.error("拜访起始时间不能大于等于结束时间");
		}
		
		if (StringUtils.isEmpty(communication.getCustomerId()) && StringUtils.isEmpty(communication.getCustomerName())) {
			communication.setCustomerName(communication.getCustomerSearchKey());
		}
		// This runs after the search-key fallback, so it fails only when the id, the name and the
		// search key are all empty.
		if (StringUtils.isEmpty(communication.getCustomerName())) {
			return Message.error("拜访客户不能为空");
		}
		
		if (StringUtils.isNotEmpty(communication.getShareIds())) {
			communication.setShareArray(StringUtils.split(communication.getShareIds(), ";"));
		}
		return null;
	}

	/**
	 * Returns a fixed list of four visit types wrapped as [types, null], so the client reads the
	 * list from the first array element.
	 */
	@RequestMapping("/findCommType")
	@ResponseBody
	public Message findCommType() {
		String[] types = new String[] {"电话", "邮件", "面谈", "其他"};
		Object[] os = new Object[] {types, null};
		return Message.success("success", os);
	}
	
	/**
	 * 编辑拜访报告时
	 */
	@RequestMapping("/findEditCommInfo")
	@ResponseBody
	public Message findEditCommInfo(String communicationId) {
		Map<String, Object> result = new HashMap<>();
		BUser curUser = getCurrentUser();
		CCommunication comm = communicationService.getEntityById(communicationId);
		boolean haveRight = false;
		try {
			haveRight = communicationService.haveRight(curUser, communicationId);
		} catch (ServiceException e) {
			haveRight = false;
		}
		
		if (!haveRight) {
			return Message.error("用户权限不足");
		}
		
		String[] types = new String[] {"电话", "邮件", "面谈", "其他"};
		result.put("types", types);
		
		result.put("commInfo", communicationService.transferToVO(comm));
		
		List<CContacts> contactsList = contactsService.findByComm(communicationId);
		result.put("contactsList", contactsList);
		
		List<CCommunicationShare> shareList = communicationService.findShareEmployee(curUser, communicationId);
		result.put("shareList", shareList);
		result.put("isDraft", comm.getIsDraft());
		
		return Message.success("success", result);
	}

	@RequestMapping("/find")
	@ResponseBody
	public Message find(@RequestBody QueryFilters queryFilters){
		Pagination page = queryFilters.getPage();
		if (page == null){
			// Used when the request body carries no page, so the query still runs with a default
			// Pagination built from 1 and 20.
			page = new Pagination(1L, 20L);
		}
		BUser curUser = getCurrentUser();
		page = communicationService.find(page, curUser, queryFilters);
		return Message.success("success", page);
	}
	
	@RequestMapping("/get")
	@ResponseBody
	public Message get(String communicationId){
		try {
			BUser curUser = getCurrentUser();
			if (StringUtils.isEmpty(communicationId)) {
				return Message.error("拜访报告编号不能为空");
			}
			
			CCommunication comm = communicationService.get(curUser, communicationId);
			Map<String, Object> result = new HashMap<>();
			result.put("reviewFlag", communicationService.showReviewFlag(curUser, comm));
			
			List<CCommunication> otherCommList = communicationService.findByOtherComm(curUser, communicationId);
			result.put("otherCommList", communicationService.transferToVOList(otherCommList));
			
			result.put("clickComm", communicationService.transferToVO(comm));
			
			List<CCommunicationShare> shareList = communicationService.findShareEmployee(curUser, communicationId);
			result.put("shareList", shareList);
			
			result.put("isDraft", comm.getIsDraft());
			
			return Message.success("success", result);
		} catch (ServiceException se) {
			return Message.error(se.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}
	
	@RequestMapping("/delete")
	@ResponseBody
	public Message delete(String[] ids){
		if (ArrayUtils.isEmpty(ids)) {
			return Message.error("请选择需要删除的拜访报告");
		}
		try {
			communicationService.deleteBatch(getCurrentUser(), ids);
			String content = new StringBuilder("删除").append(ids.length).append("个拜访报告成功").toString();
			// With exactly one id, the entity is read again by id after the batch delete so that
			// the message can name its theme; otherwise the message only gives the count.
			if (ids.length == 1) {
				CCommunication communication = communicationService.getEntityById(ids[0]);
				content = new StringBuilder("删除拜访报告【")
						 	  .append(communication.getTheme()).append("】成功").toString();
			}
			return Message.success(content);
		} catch (ServiceException e) {
			return Message.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}
	
	/**
	 * 拜访报告评论
	 */
	@RequestMapping("/findComment")
	@ResponseBody
	public Message findComment(String commId){
		List<CommunicationComment> commentList = communicationService.findComment(getCurrentUser(), commId);
		return Message.success("success", commentList);
	}
	
	@RequestMapping("/addComment")
	@ResponseBody
	public Message addComment(CCommunicationComment comment) {
		CCommunicationComment newComment = communicationService.addComment(getCurrentUser(), comment);
		return Message.success("添加评论成功", newComment);
	}
	
	@RequestMapping("/deleteComment")
	@ResponseBody
	public Message deleteComment(String commentId) {
		CCommunicationComment comment = communicationService.getComment(commentId);
		if (comment != null) {
			if (!getCurrentUser().getUserId().equals(comment.getUserId())) {
				return Message.error("用户权限不足");
			}
			communicationService.deleteComment(commentId);
		}
		return Message.success("删除评论成功");
	}
	
	@RequestMapping("/getDraft")
	@ResponseBody
	public Message getDraft() {
		Map<String, String> draft = communicationService.getDraft(getCurrentUser());
		return Message.success("success", draft);
	}
	
	@RequestMapping("/saveDraft")
	@ResponseBody
	public void saveDraft(String type, String draft) {
		communicationService.saveDraft(getCurrentUser(), type, draft);
	}
	
	@RequestMapping("/findShareEmployee")
	@ResponseBody
	public Message findShareEmployee(String id) {
		if (StringUtils.isEmpty(id)) {
			return Message.error("请选择拜访报告");
		}
		List<CCommunicationShare> list = communicationService.findShareEmployee(getCurrentUser(), id);
		return Message.success("success", list);
	}
	
	@RequestMapping("/findMailLog")
	@ResponseBody
	public Message findMailLog() {
		List<CMailLog> mailList = mailLogService.findByType(getCurrentUser(), "COMMUNICATION");
		return Message.success("success", mailList);
	}

	@RequestMapping("/saveMailLog")
	@ResponseBody
	public Message saveMailLog(String[] mails, String[] mailNames) {
		mailLogService.saveByType(getCurrentUser(), "COMMUNICATION", mails, mailNames);
		return Message.success();
	}
	
	@RequestMapping("/clearMailLog")
	@ResponseBody
	public Message clearMailLog() {
		mailLogService.clear(getCurrentUser(), "COMMUNICATION");
		return Message.success();
	}
	
	@RequestMapping("/review")
	@ResponseBody
	public Message review(String[] ids) {
		try {
			// The service reports the outcome in a map with a boolean isSuccess and a String msg.
			// The whole map is returned as data in both the success and the error case.
			Map<String, Object> result = communicationService.updateRead(getCurrentUser(), ids);
			
			boolean isSuccess = (boolean)result.get("isSuccess");
			
			if (isSuccess) {
				return Message.success((String)result.get("msg"), result);
			} else {
				return Message.error((String)result.get("msg"), result);
			}
			
		} catch (ServiceException se) {
			log.error(se.getMessage());
			return Message.error("审阅出了点小岔池再审阅下试试？");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("审阅出了点小岔池再审阅下试试？");
		}
	}
	
	/**
	 * Applies to every Date parameter in this controller. Non-lenient parsing rejects out-of-range
	 * parts such as month 13 instead of rolling them over, and allowEmpty=true turns an empty
	 * string into null.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    dateFormat.setLenient(false);
	    binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
	}
	
}
