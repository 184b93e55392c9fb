/*
 * Spring MVC controller under /h5/communication that renders mobile pages and answers JSON calls
 * for visit reports, plus their comments, drafts, share lists and mail-recipient logs. Page
 * handlers fill a Model and return a view name, while the @ResponseBody handlers wrap results in
 * Message.success or Message.error. Nearly every call goes through ICommunicationService and
 * passes the user from BaseController.getCurrentUser(), so scoping and permission rules live in
 * the service. add and update share validComm, which both checks the submitted VO and fills in
 * derived fields before the service sees it. initBinder sets how every Date request parameter in
 * this controller is parsed.
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.biz.message.service.MailSendService;
import com.appleframework.config.core.PropertyConfigurer;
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
@RequestMapping(value = "/h5/communication")
public class CommunicationH5Controller extends BaseController {

	@Resource
	private ICommunicationService communicationService;
	@Resource
	private ICustomerService customerService;
	@Resource
	private IContactsService contactsService;
	@Resource
	private MailSendService mailSendService;
	@Resource
	private IMailLogService mailLogService;
	
	
	/**
	 * 列表页
	 * @param model
	 * @return
	 */
	@RequestMapping("/list")
	public String toListPage(Model model) {
		// The current user is passed to both getReportFilter and find, so the filter options and
		// the first page reflect what this user may see.
		BUser curUser = getCurrentUser();
		model.addAttribute("title", "拜访报告列表");
		Map<String, Object> condition = communicationService.getReportFilter(curUser);
		model.addAttribute("condition", condition);
		// The page size comes from the h5_page_size property, falling back to 10, and the list
		// always starts at page 1. Later pages are loaded through the find endpoint.
		Pagination page = new Pagination(1, PropertyConfigurer.getInteger("h5_page_size", 10));
		// A null filter asks the service for the unfiltered first page.
		page = communicationService.find(page, curUser, null);
		// The entity list in the page is replaced by its VO form, so the view reads VO fields
		// rather than raw entities.
		page.setList(communicationService.transferToVOList(page.getList()));
		model.addAttribute("commPage", page);

		return "h5/communication/comm_list";
	}

	/**
	 * 详情页
	 * @param model
	 * @param communicationId
	 * @return
	 */
	@RequestMapping("/detail")
	public String toDetailPage(Model model, String communicationId) {
		try {
			// An empty id sends the user to the error view without calling the service.
			if (StringUtils.isEmpty(communicationId)) {
				model.addAttribute("msg", "拜访报告编号为空");
				return "h5/commmon/error";
			}
			BUser curUser = getCurrentUser();
			model.addAttribute("title", "拜访报告详情");
			CCommunication comm = communicationService.getEntityById(communicationId);
			model.addAttribute("comm", communicationService.transferToVO(comm));
			List<CCommunicationShare> communicationShares = communicationService.findShareEmployee(curUser, communicationId);
			model.addAttribute("communicationShares", communicationShares);
			List<CommunicationComment> comments = communicationService.findComment(curUser, communicationId);
			model.addAttribute("comments", comments);
			// The flag is computed from the loaded entity, not the id, so it uses the same record
			// the page shows.
			model.addAttribute("reviewFlag", communicationService.showReviewFlag(curUser, comm));
			
			return "h5/communication/comm_detail";
		} catch (ServiceException se) {
			model.addAttribute("msg", se.getMessage());
			return "h5/commmon/error";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			model.addAttribute("msg", "系统错误");
			return "h5/commmon/error";
		}
	}
	


	/**
	 * 新增页
	 * @param model
	 * @return
	 */
	@RequestMapping("/toAdd")
	public String toAddPage(Model model, String customerId, String customerName) {
		model.addAttribute("title", "新增拜访报告");
		// The customer is preset only when both id and name arrive, so the add form can open
		// already bound to a customer, for example from a customer detail page. Otherwise the form
		// asks the user to pick one.
		if (StringUtils.isNotBlank(customerId) && StringUtils.isNotBlank(customerName)) {
			model.addAttribute("customerFlag", true);
			model.addAttribute("customerId", customerId);
			model.addAttribute("customerName", customerName);
		} else {
			model.addAttribute("customerFlag", false);
		}
		
		return "h5/communication/comm_add";
	}

	/**
	 * 编辑页
	 * @param model
	 * @param communicationId
	 * @return
	 */
	@RequestMapping("/toEdit")
	public String toEditPage(Model model, String communicationId) {
		model.addAttribute("title", "编辑拜访报告");
		if (StringUtils.isEmpty(communicationId)) {
			model.addAttribute("msg", "拜访报告编号为空");
			return "h5/commmon/error";
		}
		BUser curUser = getCurrentUser();
		try {
			// The permission check runs before any data is loaded. A ServiceException from the
			// check also ends on the error view.
			if (!communicationService.haveRight(curUser, communicationId)) {
				model.addAttribute("msg", "用户权限不足");
				return "h5/commmon/error";
			}
		} catch (ServiceException se) {
			model.addAttribute("msg", se.getMessage());
			return "h5/commmon/error";
		}
		CCommunication comm = communicationService.getEntityById(communicationId);
		model.addAttribute("comm", communicationService.transferToVO(comm));
		List<CContacts> contactses = contactsService.findByComm(communicationId);
		model.addAttribute("contactses", contactses);
		List<CCommunicationShare> shares = communicationService.findShareEmployee(curUser, communicationId);
		
		// Share user ids and names are joined into two parallel strings separated by ";", the same
		// format validComm later splits back into an array.
		StringBuilder shareIds = new StringBuilder();
		StringBuilder shareNames = new StringBuilder();
		if (shares.size() > 0) {
			for (CCommunicationShare share : shares) {
				shareIds.append(share.getUserId()).append(";");
				shareNames.append(share.getUserName()).append(";");
			}
			// The loop leaves one trailing separator, which is cut off here. For example, shares
			// for users A and B build "A;B;", which becomes "A;B". When there are no shares,
			// neither attribute is set.
			model.addAttribute("shareIds", shareIds.substring(0, shareIds.length() - ";".length()));
			model.addAttribute("shareNames", shareNames.substring(0, shareNames.length() - ";".length()));
			return "h5/communication/comm_edit";
		} else {
			return "h5/communication/comm_edit";
		}
	}

	/**
	 * 查询拜访报告列表
	 * @param queryFilters
	 * @return
	 */
	@RequestMapping("/find")
	@ResponseBody
	public Message find(@RequestBody QueryFilters queryFilters) {
		// The client may send its own Pagination. Without one, the same default first page as the
		// list page is used.
		Pagination page = queryFilters.getPage();
		if(page == null) {
			page = new Pagination(1, PropertyConfigurer.getInteger("h5_page_size", 10));
		}
		BUser curUser = getCurrentUser();
		// Unlike toListPage, the page is returned as the service builds it, with no VO conversion
		// step.
		page = communicationService.find(page, curUser, queryFilters);
		return Message.success("success", page);
	}

	/**
	 * 客户、联系人详情页中 拜访报告列表
	 * @param type
	 * @param dataId
	 * @return
	 */
	@RequestMapping("/findTab")
	@ResponseBody
	public Message findTab(String type, String dataId) {
		BUser curUser = getCurrentUser();
		// The type picks whether dataId is read as a customer id or a contacts id. Any other
		// value, including null, yields a parameter error.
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
	 * 新增拜访报告
	 * @param communication
	 * @return
	 */
	@RequestMapping("/add")
	@ResponseBody
	public Message add(CommunicationVO communication) {
		try {
			// validComm returns null when the input passes. Otherwise its error Message is
			// returned straight to the client. It also fills parsed times and fallback names on
			// the VO, so it must run before the service call.
			Message validResult = validComm(communication);
			if (validResult != null) {
				return validResult;
			}
			CCommunication newComm = communicationService.createCommunication(getCurrentUser(), communication);
			// The success text embeds the submitted theme, and the created entity is returned so
			// the client gets its generated fields.
			return Message.success(new StringBuilder("添加拜访报告【").append(communication.getTheme()).append("】成功").toString(), newComm);
		} catch (ServiceException e) {
			return Message.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}

	/**
	 * 修改拜访报告
	 * @param communication
	 * @return
	 */
	@RequestMapping("/update")
	@ResponseBody
	public Message update(CommunicationVO communication) {
		try {
			Message validResult = validComm(communication);
			if (validResult != null) {
				return validResult;
			}
			communicationService.update(getCurrentUser(), communication);
			return Message.success(new StringBuilder("修改拜访报告【").append(communication.getTheme()).append("】成功").toString());
		} catch (ServiceException e) {
			return Message.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}

	/**
	 * 验证拜访报告信息是否有误
	 * @param communication
	 * @return
	 */
	private Message validComm(CommunicationVO communication) {
		// Checks run in a fixed order and stop at the first failure, so the client only sees one
		// error message per request.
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
		} else {
			// The form sends start and end as "HH:mm" strings. They are parsed into the Date
			// fields that the service and the next checks read. If parsing yields null, the next
			// check rejects the request.
			communication.setCommStartTime(DateUtil.StringToDate(communication.getStartTime(), DateStyle.HH_MM));
			communication.setCommEndTime(DateUtil.StringToDate(communication.getEndTime(), DateStyle.HH_MM));
		}
		if (communication.getCommStartTime() == null || communication.getCommEndTime() == null) {
			return Message.error("拜访时间不能为空");
		}
		// Equal times are rejected as well. For example, 09:00 to 09:00 fails, while 09:00 to
		// 09:30 passes.
		if (communication.getCommStartTime().getTime() >= communication.getCommEndTime().getTime()) {
			return Message.error("拜访起始时间不能大于等于结束时间");
		}
		// When no customer was picked from the search list, the typed search text becomes the
		// customer name. A report can therefore name a customer that is not on record, but the
		// name itself must not be empty.
		if (StringUtils.isEmpty(communication.getCustomerId()) && StringUtils.isEmpty(communication.getCustomerName())) {
			communication.setCustomerName(communication.getCustomerSearchKey());
		}
		if (StringUtils.isEmpty(communication.getCustomerName())) {
			return Message.error("拜访客户不能为空");
		}
		// Contacts get the same search-text fallback but, unlike the customer, are not required.
		if (StringUtils.isEmpty(communication.getContactsId()) && StringUtils.isEmpty(communication.getContactsName())) {
			communication.setContactsName(communication.getContactsSearchKey());
		}
		if (StringUtils.isNotEmpty(communication.getShareIds())) {
			// Commons Lang split treats adjacent separators as one and drops empty tokens, so
			// "u1;;u2;" gives the same two ids as "u1;u2".
			communication.setShareArray(StringUtils.split(communication.getShareIds(), ";"));
		}
		return null;
	}

	/**
	 * 添加到草稿
	 * @param communication 拜访报告
	 * @return
	 */
	@RequestMapping("/addToDraft")
	@ResponseBody
	public Message addToDraft(CommunicationVO communication) {
		try {
			// Drafts are checked more loosely than validComm: only the theme is required. Times
			// are parsed only when present, and the start-before-end rule is not applied.
			if (StringUtils.isEmpty(communication.getTheme())) {
				return Message.error("标题不能为空");
			}
			if (StringUtils.isNotEmpty(communication.getStartTime())) {
				communication.setCommStartTime(DateUtil.StringToDate(communication.getStartTime(), DateStyle.HH_MM));
			}
			if (StringUtils.isNotEmpty(communication.getEndTime())) {
				communication.setCommEndTime(DateUtil.StringToDate(communication.getEndTime(), DateStyle.HH_MM));
			}
			if (StringUtils.isEmpty(communication.getCustomerId()) && StringUtils.isEmpty(communication.getCustomerName())) {
				communication.setCustomerName(communication.getCustomerSearchKey());
			}
			if (StringUtils.isNotEmpty(communication.getShareIds())) {
				communication.setShareArray(StringUtils.split(communication.getShareIds(), ";"));
			}
			CCommunication comm = communicationService.addToDraft(communication, getCurrentUser());
			return Message.success(new StringBuilder("保存拜访报告【").append(communication.getTheme()).append("】草稿成功").toString(), comm);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}

	/**
	 * 查询拜访报告类型
	 * @return
	 */
	@RequestMapping("/findCommType")
	@ResponseBody
	public Message findCommType() {
		String[] types = new String[] { "电话", "邮件", "面谈", "其他" };
		// two slots, only the first is filled
		Object[] obj = new Object[2];
		obj[0] = types;
		return Message.success("success", obj);
	}

	/**
	 * 查询编辑页面中的字段
	 * @param communicationId
	 * @return
	 */
	@RequestMapping("/findEditCommInfo")
	@ResponseBody
	public Message findEditCommInfo(String communicationId) {
		Map<String, Object> result = new HashMap<String, Object>();
		BUser curUser = getCurrentUser();
		CCommunication comm = communicationService.getEntityById(communicationId);
		// A ServiceException from the permission check is treated as no permission, so the client
		// gets the same "insufficient rights" reply either way.
		boolean haveRight = false;
		try {
			haveRight = communicationService.haveRight(curUser, communicationId);
		} catch (ServiceException e) {
			haveRight = false;
		}
		if (!haveRight) {
			return Message.error("用户权限不足");
		}
		// These are the same type labels findCommType returns, sent here together with the record
		// so the edit form can be filled in one call.
		String[] types = new String[] { "电话", "邮件", "面谈", "其他" };
		result.put("types", types);
		result.put("commInfo", communicationService.transferToVO(comm));
		List<CContacts> contactsList = contactsService.findByComm(communicationId);
		result.put("contactsList", contactsList);
		List<CCommunicationShare> shareList = communicationService.findShareEmployee(curUser, communicationId);
		result.put("shareList", shareList);
		return Message.success("success", result);
	}

	/**
	 * 获取拜访报告详情 及其他拜访报告
	 * @param communicationId
	 * @return
	 */
	@RequestMapping("/get")
	@ResponseBody
	public Message get(String communicationId) {
		try {
			BUser curUser = getCurrentUser();
			// The id is checked before the permission check, so an empty id gets its own error
			// rather than a rights error.
			if (StringUtils.isEmpty(communicationId)) {
				return Message.error("拜访报告编号不能为空");
			}
			boolean haveRight = false;
			try {
				haveRight = communicationService.haveRight(curUser, communicationId);
			} catch (ServiceException e) {
				haveRight = false;
			}
			if (!haveRight) {
				return Message.error("用户权限不足");
			}
			CCommunication comm = communicationService.getEntityById(communicationId);
			// Existence is checked only after permission, so a user without rights cannot tell a
			// missing report from a forbidden one.
			if (comm == null) {
				return Message.error("拜访报告不存在");
			}
			// The reply bundles the clicked report, the other reports the service lists for it,
			// and whether this user may review it.
			List<CCommunication> otherCommList = communicationService.findByOtherComm(curUser, communicationId);

			Map<String, Object> result = new HashMap<String, Object>();
			result.put("otherCommList", communicationService.transferToVOList(otherCommList));
			result.put("clickComm", communicationService.transferToVO(comm));
			result.put("haveReviewRight", communicationService.haveReviewRight(curUser, communicationId));
			return Message.success("success", result);
		} catch (ServiceException se) {
			return Message.error(se.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}

	/**
	 * 删除拜访报告
	 * @param ids
	 * @return
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public Message delete(String[] ids) {
		// ArrayUtils.isEmpty covers both a null array and a zero-length array.
		if (ArrayUtils.isEmpty(ids)) {
			return Message.error("请选择需要删除的拜访报告");
		}
		try {
			communicationService.deleteBatch(getCurrentUser(), ids);
			// The default text states how many ids were sent, for example 3 ids give the count 3.
			// A single id is replaced by a message naming that report's theme, read through
			// getEntityById after the batch call.
			String content = new StringBuilder("删除").append(ids.length).append("个拜访报告成功").toString();
			if (ids.length == 1) {
				CCommunication communication = communicationService.getEntityById(ids[0]);
				content = new StringBuilder("删除拜访报告【").append(communication.getTheme()).append("】成功").toString();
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
	 * 获取评论列表
	 * @param commId
	 * @return
	 */
	@RequestMapping("/findComment")
	@ResponseBody
	public Message findComment(String commId) {
		List<CommunicationComment> commentList = communicationService.findComment(getCurrentUser(), commId);
		return Message.success("success", commentList);
	}
	
	/**
	 * 添加评论
	 * @param comment
	 * @return
	 */
	@RequestMapping("/addComment")
	@ResponseBody
	public Message addComment(CCommunicationComment comment) {
		CCommunicationComment newComment = communicationService.addComment(getCurrentUser(), comment);
		return Message.success("添加评论成功", newComment);
	}

	/**
	 * 删除评论
	 * @param commentId
	 * @return
	 */
	@RequestMapping("/deleteComment")
	@ResponseBody
	public Message deleteComment(String commentId) {
		CCommunicationComment comment = communicationService.getComment(commentId);
		if (comment != null) {
			// Only the comment's author may delete it, judged by comparing user ids. When no
			// comment matches the id, nothing is deleted and success is still returned.
			if (!getCurrentUser().getUserId().equals(comment.getUserId())) {
				return Message.error("用户权限不足");
			}
			communicationService.deleteComment(commentId);
		}
		return Message.success("删除评论成功");
	}

	/**
	 * 从草稿箱获取
	 * @return
	 */
	@RequestMapping("/getDraft")
	@ResponseBody
	public Message getDraft() {
		Map<String, String> draft = communicationService.getDraft(getCurrentUser());
		return Message.success("success", draft);
	}

	/**
	 * 将拜访报告保存至草稿箱
	 * @param type
	 * @param draft
	 */
	@RequestMapping("/saveDraft")
	@ResponseBody
	public void saveDraft(String type, String draft) {
		// The method returns void under @ResponseBody, so the client gets an empty response body
		// whatever the service does.
		communicationService.saveDraft(getCurrentUser(), type, draft);
	}

	/**
	 * 查询当前拜访报告的共享人
	 * @param id
	 * @return
	 */
	@RequestMapping("/findShareEmployee")
	@ResponseBody
	public Message findShareEmployee(String id) {
		if (StringUtils.isEmpty(id)) {
			return Message.error("请选择拜访报告");
		}
		List<CCommunicationShare> list = communicationService.findShareEmployee(getCurrentUser(), id);
		return Message.success("success", list);
	}

	/**
	 * 查询当前登录员工的发送邮件日志
	 * @return
	 */
	@RequestMapping("/findMailLog")
	@ResponseBody
	public Message findMailLog() {
		// The "COMMUNICATION" type key is the same in findMailLog, saveMailLog and clearMailLog,
		// which limits these three calls to this module's recipient log for the current user.
		List<CMailLog> mailList = mailLogService.findByType(getCurrentUser(), "COMMUNICATION");
		return Message.success("success", mailList);
	}

	/**
	 * 输入完收件人邮箱 保存该邮箱至邮件日志
	 * @param mails
	 * @param mailNames
	 * @return
	 */
	@RequestMapping("/saveMailLog")
	@ResponseBody
	public Message saveMailLog(String[] mails, String[] mailNames) {
		// mails and mailNames are passed to the service as two parallel arrays.
		mailLogService.saveByType(getCurrentUser(), "COMMUNICATION", mails, mailNames);
		return Message.success();
	}	
	
	/**
	 * 清除邮件日志
	 * @return
	 */
	@RequestMapping("/clearMailLog")
	@ResponseBody
	public Message clearMailLog() {
		mailLogService.clear(getCurrentUser(), "COMMUNICATION");
		return Message.success();
	}

	/**
	 * 拜访报告已读
	 * @param ids
	 * @return
	 */
	@RequestMapping("/review")
	@ResponseBody
	public Message review(String[] ids) {
		try {
			// The service reports its outcome in a map. isSuccess decides between success and
			// error, msg supplies the text, and the whole map is returned as the payload in both
			// cases.
			Map<String, Object> result = communicationService.updateRead(getCurrentUser(), ids);
			Boolean isSuccess = (Boolean) result.get("isSuccess");
			if(isSuccess){
				return Message.success((String)result.get("msg"), result);
			}else {
				return Message.error((String)result.get("msg"),result);
			}
		} catch (ServiceException se) {
			// Service and unexpected failures both reach the client as the same retry message.
			// Only the unexpected one logs its stack trace.
			log.error(se.getMessage());
			return Message.error("审阅出了点小岔池再审阅下试试？");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("审阅出了点小岔池再审阅下试试？");
		}
	}

	/**
	 * 日志周报 根据起始日期查询拜访报告
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	@RequestMapping("/findByDate")
	@ResponseBody
	public Message findByDate(Date startDate, Date endDate) {
		if (startDate == null || endDate == null) {
			return Message.error("日志周报日期不能为空");
		}
		// The span between the two dates is limited to 0 through 7 days as
		// DateUtil.getIntervalDays counts it. An end date before the start, or a span over a week,
		// is rejected before any query runs.
		int intervalDays = DateUtil.getIntervalDays(startDate, endDate);
		if (intervalDays < 0 || intervalDays > 7) {
			return Message.error("日期选择不正确");
		}
		List<CCommunication> communications = communicationService.findByDate(getCurrentUser(), startDate, endDate);

		return Message.success("查询拜访报告成功", communications);
	}

	@Override
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Non-lenient parsing rejects impossible dates, such as a day past the end of its month,
		// instead of rolling them into the next month.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
		// The true flag makes an empty parameter bind as null instead of failing, so findByDate's
		// null check is what reports missing dates.
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
	}
}
