/*
 * Spring MVC controller under /h5/communication that serves the mobile pages and JSON Ajax
 * endpoints for visit reports (communication records) and their shares, comments, drafts, reviews
 * and mail logs. Page handlers fill the Model and return a view name, while Ajax handlers return a
 * Message wrapper. Nearly all work goes to ICommunicationService, IContactsService and
 * IMailLogService, keyed by the user from getCurrentUser in BaseController. Before add and update
 * reach the service, validComm checks the bound CommunicationVO and also fills its derived fields,
 * and addToDraft does a lighter version of the same filling. initBinder sets how Date request
 * parameters bind for every handler here.
 */
package com.belvinex.saas.crm.h5.web;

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
@RequestMapping("/h5/communication")
public class CommunicationH5Controller extends BaseController {

	@Resource
	private ICommunicationService communicationService;
	
	@Resource
	private ICustomerService customerService;
	
	@Resource
	private IContactsService contactsService;
	
	@Resource
	private IMailLogService mailLogService;
	
	/**
	 * Renders the list page with filter options and the first page already loaded. The page size
	 * comes from the h5_page_size property and defaults to 10. A null filter is passed to find,
	 * unlike the /find endpoint, which passes the posted QueryFilters.
	 */
	@RequestMapping(value = "/list")
	public String toListPage(Model model) {
		BUser curUser = getCurrentUser();
		
		// 筛选项
		Map<String,Object> condition = communicationService.getReportFilter(curUser);		
		model.addAttribute("condition", condition);		
		
		// 初始化数据
		Pagination page = new Pagination(1L, PropertyConfigurer.getInteger("h5_page_size", 10));
		page = communicationService.find(page, curUser, null);		
		// The list is swapped for its VO form before the view sees it. /find returns the service
		// page without this conversion.
		page.setList(communicationService.transferToVOList(page.getList()));
		model.addAttribute("commPage", page);
		
		return "h5/communication/comm_list";
	}
	
	/**
	 * Loads the report, its share employees, its comments and the review-button flag into the
	 * model. A ServiceException shows its own message on the error view; any other exception is
	 * logged and shows a generic message.
	 */
	@RequestMapping(value = "/detail")
	public String toDetailPage(Model model, String communicationId) {
		try {
			if(StringUtils.isEmpty(communicationId)){
				model.addAttribute("msg", "拜访报告编号为空");
				return "h5/commmon/error";
			}
			BUser curUser = getCurrentUser();
			
			// 基本信息
			CCommunication comm = communicationService.getEntityById(communicationId);
			model.addAttribute("comm", communicationService.transferToVO(comm));
			
			// 协作人
			List<CCommunicationShare> communicationShares = communicationService.findShareEmployee(curUser, communicationId);
			model.addAttribute("communicationShares", communicationShares);
			
			// 评论
			List<CommunicationComment> comments = communicationService.findComment(curUser, communicationId);
			model.addAttribute("comments", comments);
			
			// 显示审阅按钮标识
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
	
	@RequestMapping(value = "/toAdd")
	public String toAddPage(Model model,String customerId,String customerName) {
		// The customer is prefilled only when both id and name are non-blank; a whitespace-only
		// value counts as blank, so customerFlag becomes false.
		if(StringUtils.isNotBlank(customerId)&&StringUtils.isNotBlank(customerName)){
			model.addAttribute("customerFlag", true);
			model.addAttribute("customerId", customerId);
			model.addAttribute("customerName", customerName);			
		}else{
			model.addAttribute("customerFlag", false);
		}
		
		return "h5/communication/comm_add";
	}
	
	/**
	 * Edit page: a missing id or a failed haveRight check, including a ServiceException thrown by
	 * that check, ends on the error view. Only that check sits inside the try; the loading calls
	 * after it are not wrapped.
	 */
	@RequestMapping(value = "/toEdit")
	public String toEditPage(Model model, String communicationId) {
		if(StringUtils.isEmpty(communicationId)){
			model.addAttribute("msg", "拜访报告编号为空");
			return "h5/commmon/error";
		}
		BUser curUser = getCurrentUser();
		try {
			if (!communicationService.haveRight(curUser, communicationId)) {
				model.addAttribute("msg", "用户权限不足");
				return "h5/commmon/error";
			}
		} catch (ServiceException se) {
			model.addAttribute("msg", se.getMessage());
			return "h5/commmon/error";
		}
		// 基本信息
		CCommunication comm = communicationService.getEntityById(communicationId);
		model.addAttribute("comm", communicationService.transferToVO(comm));

		// 拜访联系人
		List<CContacts> contactses = this.contactsService.findByComm(communicationId);
		model.addAttribute("contactses", contactses);

		List<CCommunicationShare> shares = communicationService.findShareEmployee(curUser, communicationId);
		StringBuilder shareIds = new StringBuilder();
		StringBuilder shareNames = new StringBuilder();
		// Share ids and names are joined with ";" and the trailing separator is cut off, for
		// example u1 and u2 give "u1;u2;" and then "u1;u2", the same format validComm later splits
		// on ";". With no shares these attributes are not set, and both branches return the same
		// view.
		if (shares.size() > 0 ) {
			for(CCommunicationShare share : shares){
				shareIds.append(share.getUserId()).append(";");
				shareNames.append(share.getUserName()).append(";");
			}
			model.addAttribute("shareIds",shareIds.substring(0, shareIds.length() - ";".length()));
			model.addAttribute("shareNames", shareNames.substring(0, shareNames.length() - ";".length()));
			return "h5/communication/comm_edit";
		}else{
			return "h5/communication/comm_edit";
		}
	}
	
	//-------------------------------------------------Ajax------------------------------------------------------------------//

	@RequestMapping(value = "/find")
	@ResponseBody
	public Message find(@RequestBody QueryFilters queryFilters) {
		// A request body without a page starts at page 1 with the configured h5 page size.
		Pagination page = queryFilters.getPage();
		if (page == null) {
			page = new Pagination(1L, PropertyConfigurer.getInteger("h5_page_size", 10));
		}

		BUser curUser = getCurrentUser();

		page = communicationService.find(page, curUser, queryFilters);

		return Message.success("success", page);
	}
	
	@RequestMapping(value = "/findTab")
	@ResponseBody
	public Message findTab(String type, String dataId) {
		BUser curUser = getCurrentUser();		
		if("customer".equals(type)){
			List<CCommunication> commList = communicationService.findByCustomer(curUser, dataId);
			return Message.success("success", communicationService.transferToVOList(commList));
		}
	
		if("contacts".equals(type)){
			List<CCommunication> commList = communicationService.findByContacts(curUser, dataId);
			return Message.success("success", communicationService.transferToVOList(commList));
		}		
		
		return Message.error("参数错误");
	}
	
	@RequestMapping(value = "/add")
	@ResponseBody
	public Message add(CommunicationVO communication) {
		try{
			Message validResult = this.validComm(communication);
			if(validResult != null){
				return validResult;
			}
			CCommunication newComm = communicationService.createCommunication(getCurrentUser(), communication);		
			return Message.success("添加拜访报告【" + communication.getTheme() + "】成功", newComm);
		}catch (ServiceException e) {
	  		return Message.error(e.getMessage());
	  	} catch (Exception e) {
	  		log.error(e.getMessage(), e);
	  		return Message.error("系统错误");
		}		
	}
	
	@RequestMapping(value = "/update")
	@ResponseBody
	public Message update(CommunicationVO communication) {
		try{
			Message validResult = this.validComm(communication);
			if(validResult != null){
				return validResult;
			}
			communicationService.update(getCurrentUser(), communication);
			return Message.success("修改拜访报告【" + communication.getTheme() + "】成功");
		}catch (ServiceException e) {
	  		return Message.error(e.getMessage());
	  	}catch (Exception e) {
	  		log.error(e.getMessage(), e);
	  		return Message.error("系统错误");
		}		
	}
	
	@RequestMapping(value = "/addToDraft")
	@ResponseBody
	public Message addToDraft(CommunicationVO communication) {
		try {
			if(StringUtils.isEmpty(communication.getTheme())){
				return Message.error("标题不能为空");
			}
			if(StringUtils.isNotEmpty(communication.getStartTime())){
				communication.setCommStartTime(DateUtil.StringToDate(communication.getStartTime(), DateStyle.HH_MM));
			}
			if(StringUtils.isNotEmpty(communication.getEndTime())){
				communication.setCommEndTime(DateUtil.StringToDate(communication.getEndTime(), DateStyle.HH_MM));
			}
			if(StringUtils.isEmpty(communication.getCustomerId()) && StringUtils.isEmpty(communication.getCustomerName())){
				communication.setCustomerName(communication.getCustomerSearchKey());
			}
			if(StringUtils.isNotEmpty(communication.getShareIds())){
				communication.setShareArray(StringUtils.split(communication.getShareIds(), ";"));
			}
			CCommunication comm = communicationService.addToDraft(communication, getCurrentUser());
			return Message.success("保存拜访报告【" + communication.getTheme() + "】草稿成功", comm);
	  	} catch (Exception e) {
	  		log.error(e.getMessage(), e);
	  		return Message.error("系统错误");
		}		
	}
	
	/**
	 * Returns null when the VO passes; otherwise returns the error Message for the first rule that
	 * fails. It also writes derived values into the VO (parsed start and end times, fallback
	 * customer and contacts names, share array), which the service calls after it depend on.
	 */
	private Message validComm(CommunicationVO communication){
		if(communication == null){
			return Message.error("请填写拜访报告");
		}
		if(StringUtils.isEmpty(communication.getTheme())){
			return Message.error("标题不能为空");
		}
		// commTime is a Date bound through initBinder, so an empty date field arrives as null and
		// stops here.
		if(communication.getCommTime() == null){
			return Message.error("日期不能为空");
		}
		if(StringUtils.isEmpty(communication.getCommType())){
			return Message.error("方式不能为空");
		}
		if(StringUtils.isEmpty(communication.getStartTime()) || StringUtils.isEmpty(communication.getEndTime())){
			return Message.error("拜访时间不能为空");
		}
		
		// Both HH:mm strings are parsed onto the same basis so that they can be compared. The null
		// check below rejects a parse that yields null.
		communication.setCommStartTime(DateUtil.StringToDate(communication.getStartTime(), DateStyle.HH_MM));
		communication.setCommEndTime(DateUtil.StringToDate(communication.getEndTime(), DateStyle.HH_MM));
		
		if(communication.getCommStartTime() == null || communication.getCommEndTime() == null){
			return Message.error("拜访时间不能为空");
		}
		
		// Equal times are rejected as well: a start of 09:30 and an end of 09:30 fail, and an end
		// of 09:31 passes.
		if(communication.getCommStartTime().getTime() >= communication.getCommEndTime().getTime()){
			return Message.error("拜访起始时间不能大于等于结束时间");
		}
		
		// When neither a customer id nor a name was chosen, the typed search key becomes the name.
		// An id without a name gets no fallback, so it fails the next check.
		if(StringUtils.isEmpty(communication.getCustomerId()) && StringUtils.isEmpty(communication.getCustomerName())){
			communication.setCustomerName(communication.getCustomerSearchKey());
		}
		if(StringUtils.isEmpty(communication.getCustomerName())){
			return Message.error("拜访客户不能为空");
		}
		// Contacts get the same search-key fallback, but no check follows, so a report may have no
		// contacts.
		if(StringUtils.isEmpty(communication.getContactsId()) && StringUtils.isEmpty(communication.getContactsName())){
			communication.setContactsName(communication.getContactsSearchKey());
		}
		
		if(StringUtils.isNotEmpty(communication.getShareIds())){
			communication.setShareArray(StringUtils.split(communication.getShareIds(), ";"));
		}
		
		return null;
	}
	
	@RequestMapping(value = "/findCommType")
	@ResponseBody
	public Message findCommType() {
		String[] types = new String[]{"电话", "邮件", "面谈", "其他"};
		Object[] obj = new Object[]{types, null};		
		return Message.success("success", obj);
	}
	
	@RequestMapping(value = "/findEditCommInfo")
	@ResponseBody
	public Message findEditCommInfo(String communicationId) {
		Map<String, Object> result = new HashMap<String, Object>();
		
		BUser curUser = getCurrentUser();
		
		CCommunication comm = communicationService.getEntityById(communicationId);
		
		boolean haveRight = false;
		try{
			haveRight = communicationService.haveRight(curUser, communicationId);
		}catch (ServiceException se) {
			haveRight = false;
		}
		
		if(!haveRight){
			return Message.error("用户权限不足");
		}
		
		String[] types = new String[]{"电话", "邮件", "面谈", "其他"};
		result.put("types", types);
		
		result.put("commInfo", comm);
		
		List<CContacts> contactsList = contactsService.findByComm(communicationId);
		result.put("contactsList", contactsList);
		
		List<CCommunicationShare> shareList = communicationService.findShareEmployee(curUser, communicationId);
		result.put("shareList", shareList);
		
		return Message.success("success", result);
	}	

	@RequestMapping(value = "/get")
	@ResponseBody
	public Message get(String communicationId) {
		try{
			BUser curUser = getCurrentUser();
			
			if(StringUtils.isEmpty(communicationId)){
				return Message.error("拜访报告编号不能为空");
			}
			
			boolean haveRight = false;
			// This inner catch turns a failing right check into a plain denial, so its message
			// never reaches the outer ServiceException handler.
			try{
				haveRight = communicationService.haveRight(curUser, communicationId);
			}catch (ServiceException se) {
				haveRight = false;
			}
			
			if(!haveRight){
				return Message.error("用户权限不足");
			}
			
			// ServiceExceptions from this point on reach the outer catch, which returns their
			// message.
			CCommunication comm = communicationService.get(curUser, communicationId);
			if(comm == null){
				return Message.error("拜访报告不存在");
			}
			
			Map<String, Object> result = new HashMap<String, Object>();
			
			result.put("reviewFlag", communicationService.showReviewFlag(curUser, comm));
			
			List<CCommunication> otherCommList = communicationService.findByOtherComm(curUser, communicationId);
			result.put("otherCommList", communicationService.transferToVOList(otherCommList));
			
			result.put("clickComm", communicationService.transferToVO(comm));
			
			result.put("haveReviewRight", communicationService.haveReviewRight(curUser, communicationId));
			
			List<CCommunicationShare> shareList = communicationService.findShareEmployee(curUser, communicationId);
			result.put("shareList", shareList);
			
			// isDraft is passed on as its own key so the client can tell a draft from a submitted
			// report.
			result.put("isDraft", comm.getIsDraft());
			
			return Message.success("success", result);
		} catch (ServiceException se) {
	  		return Message.error(se.getMessage());
	  	} catch (Exception e) {
	  		log.error(e.getMessage(), e);
	  		return Message.error("系统错误");
	  	}			
	}
	
	@RequestMapping(value = "/delete")
	@ResponseBody
	public Message delete(String[] ids) {
		// ArrayUtils.isEmpty treats both a null array and a zero-length array as empty.
		if(ArrayUtils.isEmpty(ids)){
			return Message.error("请选择需要删除的拜访报告");
		}
		try{			
			communicationService.deleteBatch(getCurrentUser(), ids);
			
			// The count is ids.length as sent, duplicates included. For a single id the message
			// instead uses that report's theme, read with getEntityById after deleteBatch has run.
			String content = "删除" + ids.length + "个拜访报告成功";
			
			if(ids.length == 1) {
				CCommunication communication = communicationService.getEntityById(ids[0]);
				content = "删除拜访报告【" + communication.getTheme() + "】成功";				
			}
			
			return Message.success(content);
		} catch (ServiceException se) {
	  		return Message.error(se.getMessage());
	  	} catch (Exception e) {
	  		log.error(e.getMessage(), e);
	  		return Message.error("系统错误");
	  	}	
	}
	
	@RequestMapping(value = "/findComment")
	@ResponseBody
	public Message findComment(String commId) {
		List<CommunicationComment> commentList = communicationService.findComment(getCurrentUser(), commId);
		return Message.success("success", commentList);
	}

	@RequestMapping(value = "/addComment")
	@ResponseBody
	public Message addComment(CCommunicationComment comment) {
		CCommunicationComment newComment = communicationService.addComment(getCurrentUser(), comment);
		return Message.success("添加评论成功", newComment);
	}
	
	@RequestMapping(value = "/deleteComment")
	@ResponseBody
	public Message deleteComment(String commentId) {
		CCommunicationComment comment = communicationService.getComment(commentId);
		if(comment != null){
			if (!getCurrentUser().getUserId().equals(comment.getUserId())) {
				return Message.error("用户权限不足");
			}
			communicationService.deleteComment(commentId);
		}
		return Message.success("删除评论成功");
	}
	
	@RequestMapping(value = "/getDraft")
	@ResponseBody
	public Message getDraft(){
		Map<String, String> draft = communicationService.getDraft(getCurrentUser());
		return Message.success("success", draft);
	}
	
	@RequestMapping(value = "/saveDraft")
	@ResponseBody
	public void saveDraft(String type,String draft){
		communicationService.saveDraft(getCurrentUser(), type, draft);
	}
	
	@RequestMapping(value = "/findShareEmployee")
	@ResponseBody
	public Message findShareEmployee(String id) {
		if(StringUtils.isEmpty(id)){
			return Message.error("请选择拜访报告");
		}
		List<CCommunicationShare> list = communicationService.findShareEmployee(getCurrentUser(), id);				
		return Message.success("success", list);
	}
	
	@RequestMapping(value = "/findMailLog")
	@ResponseBody
	public Message findMailLog() {		
		// The "COMMUNICATION" type key is shared by the find, save and clear mail-log endpoints,
		// so they all act on the same log per user.
		List<CMailLog> mailList = mailLogService.findByType(getCurrentUser(), "COMMUNICATION");		
		return Message.success("success", mailList);
	}
	
	@RequestMapping(value = "/saveMailLog")
	@ResponseBody
	public Message saveMailLog(String[] mails,String[] mailNames) {	
		mailLogService.saveByType(getCurrentUser(), "COMMUNICATION", mails, mailNames);
		return Message.success();
	}
	
	@RequestMapping(value = "/clearMailLog")
	@ResponseBody
	public Message clearMailLog() {		
		mailLogService.clear(getCurrentUser(), "COMMUNICATION");		
		return Message.success();
	}

	@RequestMapping(value = "/review")
	@ResponseBody
	public Message review(String[] ids) {
		try {
			// The service map must hold a Boolean isSuccess and a String msg, and the whole map is
			// returned as data. If isSuccess were missing, unboxing it would throw, and the
			// generic catch below would answer.
			Map<String, Object> result = communicationService.updateRead(getCurrentUser(), ids);			
			Boolean isSuccess = (Boolean) result.get("isSuccess");			
			
			if(isSuccess){				
				return Message.success((String) result.get("msg"), result);
			}				
			return Message.error((String) result.get("msg"), result);						
		} catch (ServiceException se) {
			log.error(se.getMessage());
			return Message.error("审阅出了点小岔池再审阅下试试？");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("审阅出了点小岔池再审阅下试试？");
		}
	}
	
	/**
	 * Every Date parameter bound by this controller uses yyyy-MM-dd. With lenient false an
	 * out-of-range field, such as month 13, fails instead of rolling over. With allowEmpty true an
	 * empty value binds as null. A new format is built on each call, so no SimpleDateFormat is
	 * shared between requests.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
	}
}
