/*
 * Serves the CRM report pages: filter options per module, paged report queries, Excel exports and
 * SMS sending with a per-user cap. The three report endpoints share one dispatch on a module type
 * string (customer, contacts, communication, summary, opportunity, service). Each branch calls the
 * matching IReportFormService method with the current user. Exports pass the service's rows to
 * POIExcelUtil together with a column map from one of the private get...Map builders. The SMS
 * endpoints compare the service's used count for the user with MAX_SMS_NUM, and sending records
 * its success count through saveUseLog.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.biz.message.service.SmsSendService;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CommunicationVO;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.CSmsUseLog;
import com.belvinex.biz.crm.pojo.CSummaryReport;
import com.belvinex.biz.crm.service.IReportFormService;
import com.belvinex.biz.crm.util.CommonUtil;
import com.belvinex.biz.crm.util.POIExcelUtil;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.vo.SendSmsVO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/report")
public class ReportController extends BaseController {
	protected Logger log = LoggerFactory.getLogger(ReportController.class);
	
	@Resource
	private IReportFormService reportFormService;
	
	@Resource
	private SmsSendService smsSendService;
	
	/**
	 * Per-user SMS cap: getSmsUseCount reports how much of it is left, and sendSms stops
	 * attempting sends once the running count reaches it.
	 */
	private static final int MAX_SMS_NUM = 30; //短信最多发送条数
	
	/**
	 * 报表首页
	 * @param model
	 */
	@RequestMapping
	public String toIndexPage(Model model, String moduleType) {
		// The moduleType request parameter is passed unchanged to the report_index view.
		model.addAttribute("moduleType", moduleType);
		return "report/report_index";
	}

	/**
	 * 获取报表过滤条件
	 * @param moduleType
	 */
	@RequestMapping("/getFilter")
	@ResponseBody
	public Message getFilter(String moduleType) {
		BUser curUser = this.getCurrentUser();
		Map<String, Object> condition = new HashMap<String, Object>();
		// Each known module type replaces the empty map with that module's filter data; any other
		// value, including null, returns an error instead.
		if ("customer".equals(moduleType)) {
			condition = reportFormService.getCustomerFilter(curUser);
		} 
		else if ("contacts".equals(moduleType)) {
			condition = reportFormService.getContactsFilter(curUser);
		}
		else if ("communication".equals(moduleType)) {
			condition = reportFormService.getCommunicationFilter(curUser);
		}
		else if ("summary".equals(moduleType)) {
			condition = reportFormService.getSummaryFilter(curUser);
		}
		else if ("opportunity".equals(moduleType)) {
			condition = reportFormService.getOpportunityFilter(curUser);
		}
		else if ("service".equals(moduleType)) {
			condition = reportFormService.getServiceFilter(curUser);
		}
		else {
			return Message.error("模块不存在");
		}
		return Message.success("success", condition);
	}
	
	/**
	 * 查询报表数据
	 * @param queryFilters
	 * @return 数据列表
	 */
	@RequestMapping("/findReport")
	@ResponseBody
	public Message findReport(@RequestBody QueryFilters queryFilters) {
		Pagination page = queryFilters.getPage();
		if(page == null){
			// With no page in the request, a default Pagination(1, 20) is used.
			page = new Pagination(1L,20L);
		}

		if (queryFilters != null && queryFilters.getReportFilter() != null) {
			// The module type inside the report filter selects the service query, and the current
			// user is passed to every query.
			String moduleType = queryFilters.getReportFilter().getModuleType();
			BUser curUser = this.getCurrentUser();
			if ("customer".equals(moduleType)) {
				page = reportFormService.findCustomer(page, curUser,
						queryFilters);
			} 
			else if ("contacts".equals(moduleType)) {
				page = reportFormService.findContacts(page, curUser, queryFilters);
			}
			else if ("communication".equals(moduleType)) {
				page = reportFormService.findCommunication(page, curUser, queryFilters);
			}
			else if ("summary".equals(moduleType)) {
				page = reportFormService.findSummary(page, curUser, queryFilters);
				// Summary rows arrive with HTML in their free-text fields. They are converted to
				// text in place before the page is returned, and the same list is set back on the
				// page.
				List<CSummaryReport> summList = page.getList();
				for (CSummaryReport summ : summList) {
					summ.setSummary(CommonUtil.htmlToTxt(summ.getSummary()));
					summ.setNextPlan(CommonUtil.htmlToTxt(summ.getNextPlan()));
					summ.setOtherIssue(CommonUtil.htmlToTxt(summ.getOtherIssue()));
				}
				page.setList(summList);
			}
			else if ("opportunity".equals(moduleType)) {
				page = reportFormService.findOpportunity(page, curUser, queryFilters);
			}
			else if ("service".equals(moduleType)) {
				page = reportFormService.findService(page, curUser, queryFilters);
			}
			else {
				return Message.error("模块不存在");
			}
			return Message.success("success", page);
		} else {
			return Message.error("参数不正确");
		}
	}

	/***
	 * excel导出各报表数据
	 */
	@RequestMapping("/exportExcel")
	public void exportExcel(HttpServletResponse response,
			QueryFilters queryFilters) {
		try {
			if (queryFilters != null && queryFilters.getReportFilter() != null) {
				String moduleType = queryFilters.getReportFilter().getModuleType();
				BUser curUser = this.getCurrentUser();
				if ("customer".equals(moduleType)) {
					// A customer export can show a related module. The rows still come from
					// findAllCustomer, but the column map and sheet title follow
					// relatedModuleType. An empty or unknown value falls back to the customer
					// columns.
					String relatedModuleType = queryFilters.getReportFilter().getRelatedModuleType();
					List<?> exportList = reportFormService.findAllCustomer(curUser, queryFilters);

					if (StringUtils.isEmpty(relatedModuleType)) {
						POIExcelUtil.listToExcel(exportList, this.getCustomerMap(), "客户报表", response);
					} else {
						if ("contacts".equals(relatedModuleType)) {
							POIExcelUtil.listToExcel(exportList, this.getContactsMap(), "联系人报表", response);
						} else if ("communication".equals(relatedModuleType)) {
							// The cast is unchecked, so this loop relies on findAllCustomer
							// returning CommunicationVO rows when the related type is
							// communication.
							List<CommunicationVO> commList = (List<CommunicationVO>)exportList;
							for (CommunicationVO comm : commList) {
								// Content and plan are stored as HTML, and htmlToStr flattens them
								// before they are written to cells.
								comm.setContent(CommonUtil.htmlToStr(comm.getContent()));
								comm.setNextPlan(CommonUtil.htmlToStr(comm.getNextPlan()));
							}
							POIExcelUtil.listToExcel(commList, this.getCommunicationMap(), "拜访报告报表", response);
						} else if ("opportunity".equals(relatedModuleType)) {
							POIExcelUtil.listToExcel(exportList, this.getOpportunityMap(), "商机报表", response);
						} else if ("service".equals(relatedModuleType)) {
							POIExcelUtil.listToExcel(exportList, this.getServiceMap(), "售后报表", response);
						} else {
							POIExcelUtil.listToExcel(exportList, this.getCustomerMap(), "客户报表", response);
						}
					}
				} 
				else if ("contacts".equals(moduleType)) {
					// The contacts module uses the same column map as a customer export related to
					// contacts.
					List<CustomerContacts> contactsList = reportFormService.findAllContacts(curUser, queryFilters);					
					POIExcelUtil.listToExcel(contactsList, getContactsMap(), "联系人报表", response);
				}
				else if ("communication".equals(moduleType)) {
					List<CommunicationVO> commList = reportFormService.findAllCommunication(curUser, queryFilters);
					for (CCommunication comm : commList) {
						comm.setContent(CommonUtil.htmlToStr(comm.getContent()));
						comm.setNextPlan(CommonUtil.htmlToStr(comm.getNextPlan()));
					}
					POIExcelUtil.listToExcel(commList, getCommunicationMap(), "拜访报告报表", response);
				}
				else if ("summary".equals(moduleType)) {
					// Summary exports use htmlToStr, while the paged query above uses htmlToTxt on
					// the same three fields.
					List<CSummaryReport> summList = reportFormService.findAllSummary(curUser, queryFilters);
					for (CSummaryReport summ : summList) {
						summ.setSummary(CommonUtil.htmlToStr(summ.getSummary()));
						summ.setNextPlan(CommonUtil.htmlToStr(summ.getNextPlan()));
						summ.setOtherIssue(CommonUtil.htmlToStr(summ.getOtherIssue()));
					}
					POIExcelUtil.listToExcel(summList, getSummaryMap(), "总结报告报表", response);
				}
				else if ("opportunity".equals(moduleType)) {
					List<COpportunity> opporList = reportFormService.findAllOpportunity(curUser, queryFilters);
					POIExcelUtil.listToExcel(opporList, getOpportunityMap(), "商机报表", response);
				}
				else if ("service".equals(moduleType)) {
					List<CService> serviceList = reportFormService.findAllService(curUser, queryFilters);
					POIExcelUtil.listToExcel(serviceList, getServiceMap(), "售后报表", response);
				}
				else {
					// An unknown module or missing filter is only logged, and nothing is written
					// to the response.
					log.error("导出模块不存在。");
				}
			} else {
				log.error("导出参数不正确");
			}
		} catch (ServiceException e) {
			log.error(e.getMessage());
		}
	}
	
	
	/**
	 * Keys are property names read from each row, and values are header labels. A LinkedHashMap
	 * keeps insertion order, so the order of these puts is the order in which the entries reach
	 * listToExcel. This map is also the fallback for customer exports with an empty or unknown
	 * related type.
	 */
	private LinkedHashMap<String, String> getCustomerMap() {
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("customerName", "客户名称");
		fieldMap.put("customerType", "客户类型");		
		fieldMap.put("tags", "标签");
		fieldMap.put("phone", "电话");	
		fieldMap.put("area", "国家");
		fieldMap.put("province", "省份");
		fieldMap.put("city", "城市");
		fieldMap.put("address", "详细地址");
		fieldMap.put("description", "客户简介");
		fieldMap.put("website", "网址");
		fieldMap.put("source", "来源");
		fieldMap.put("employeeNumber", "人员规模");
		fieldMap.put("remark", "备注");
		fieldMap.put("chargeUserName", "负责人");
		fieldMap.put("createTime", "创建日期");
		return fieldMap;
	}
	
	/**
	 * Column map for contact rows, shared by the contacts module and by customer exports related
	 * to contacts.
	 */
	private LinkedHashMap<String, String> getContactsMap() {
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("name", "姓名");
		fieldMap.put("customerName", "客户名称");
		fieldMap.put("tags", "标签");
		fieldMap.put("customerArea", "国家");
		fieldMap.put("customerProvince", "省份");
		fieldMap.put("customerCity", "城市");
		fieldMap.put("customerAddress", "地址");	
		fieldMap.put("department", "部门");
		fieldMap.put("position", "职位");
		fieldMap.put("phone", "电话");
		fieldMap.put("mobile", "手机");		
		fieldMap.put("email", "邮箱");
		fieldMap.put("wechat", "微信");
		fieldMap.put("qq", "QQ");		
		fieldMap.put("important", "关键度");	
		fieldMap.put("remark", "备注");	
		fieldMap.put("chargeUserName", "负责人");
		fieldMap.put("createTime", "创建日期");
		return fieldMap;
	}
	
	/**
	 * Column map for communication rows; content and nextPlan already hold text flattened by the
	 * export loops.
	 */
	private LinkedHashMap<String, String> getCommunicationMap() {
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("createByName", "报告人");
		fieldMap.put("createTime", "报告日期");
		fieldMap.put("theme", "标题");
		fieldMap.put("commTime", "拜访日期");
		fieldMap.put("commType", "拜访方式");
		fieldMap.put("customerName", "客户名称");
		fieldMap.put("contactsName", "客户联系人");
		fieldMap.put("content", "内容");
		fieldMap.put("nextPlanTime", "下一步行动日期");
		fieldMap.put("nextPlan", "计划");
		fieldMap.put("department", "部门");
		return fieldMap;
	}
	
	/**
	 * Column map used only by the summary export.
	 */
	private LinkedHashMap<String, String> getSummaryMap() {
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("createByName", "报告人");
		fieldMap.put("createTime", "报告日期");
		fieldMap.put("title", "标题");
		fieldMap.put("cycle", "类型");
		fieldMap.put("beginTime", "开始时间");
		fieldMap.put("endTime", "结束时间");
		fieldMap.put("summary", "内容");
		fieldMap.put("nextPlan", "计划");
		fieldMap.put("otherIssue", "其他或问题");
		return fieldMap;
	}
	
	/**
	 * Opportunity columns, shared by the opportunity module and by customer exports related to
	 * opportunities.
	 */
	private LinkedHashMap<String, String> getOpportunityMap() {
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("project", "商机");
		fieldMap.put("customerName", "客户名称");
		fieldMap.put("progress", "进度");
		fieldMap.put("amtRangeBegin", "预计成交起始金额");
		fieldMap.put("amtRangeEnd", "预计成交截止金额");
		fieldMap.put("expectedClosingDate", "预计成交日期");
		fieldMap.put("important", "重要性");
		fieldMap.put("contactsName", "客户联系人");
		fieldMap.put("chargeUserName", "负责人");
		fieldMap.put("createTime", "创建日期");
		return fieldMap;
	}
	
	/**
	 * Service columns, shared by the service module and by customer exports related to services.
	 */
	private LinkedHashMap<String, String> getServiceMap() {
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("title", "主题");
		fieldMap.put("customerName", "客户名称");
		fieldMap.put("status", "状态");
		fieldMap.put("postDate", "服务开始时间");
		fieldMap.put("finishDate", "服务结束时间");
		fieldMap.put("important", "重要性");
		fieldMap.put("content", "服务内容");
		fieldMap.put("chargeUserName", "负责人");
		fieldMap.put("createTime", "创建日期");
		return fieldMap;
	}

	/**
	 * 获取短信用量
	 * @return 短信用量
	 */
	@RequestMapping("/getSmsUseCount")
	@ResponseBody
	public Message getSmsUseCount() {
		BUser curUser = this.getCurrentUser();
		Integer num = reportFormService.getSmsUsedCount(curUser);
		// Remaining quota is MAX_SMS_NUM minus the used count, floored at zero. For example, 12
		// used gives 18, and 35 used skips the branch and gives 0.
		int result = 0;
		if (num <= MAX_SMS_NUM) {
			result = MAX_SMS_NUM - num;
		}
		return Message.success("success", result);
	}
	
	/**
	 * 发送短信
	 * @param sendSms
	 * @return 发送结果
	 */
	@RequestMapping("/sendSms")
	@ResponseBody
	public Message sendSms(SendSmsVO sendSms) {
		BUser curUser = this.getCurrentUser();
		List<String> mobiles = sendSms.getMobiles();
		// Null and empty mobile lists are rejected with the same message before any quota lookup.
		if (mobiles == null) {
			return Message.error("手机号为空");
		}
		if (mobiles != null && mobiles.isEmpty()) {
			return Message.error("手机号为空");
		}
		if (StringUtils.isEmpty(sendSms.getContent())) {
			return Message.error("发送内容为空");
		}
		// This is the used count before the request; it is advanced locally per attempt rather
		// than read again.
		int num = reportFormService.getSmsUsedCount(curUser);
		int errorCount = 0;
		int successCount = 0;
		// The HashSet drops duplicate numbers, so each distinct string is attempted once and the
		// totals count distinct numbers. Its iteration order is unspecified, so when the quota
		// runs out mid-loop, which numbers were sent does not follow the request order.
		Set<String> sendMobiles = new HashSet<String>(mobiles);
		Map<String, String> data = new HashMap<String, String>();
		for (String mobile : sendMobiles) {
			// A 13-character number starting with 86 is cut to its last 11 characters before
			// validation, for example 86 followed by 11 digits becomes those 11 digits.
			if (mobile.startsWith("86") && mobile.length() == 13) {
				mobile = mobile.substring(2, 13);
			}
			// A number is attempted only if it is valid and quota remains. Invalid numbers and
			// numbers past the quota both count as errors.
			if (CommonUtil.isMobile(mobile) && num < MAX_SMS_NUM) {
				try {
					data.clear();
					data.put("content", sendSms.getContent());
					smsSendService.send("saas", "5", mobile, data);
				} catch (AppleException e) {
					errorCount++;
				}
				// The counter advances on every attempt, including one where send threw, so a
				// failed send still uses quota for the rest of this loop.
				num++;
			} else {
				errorCount++;
			}
		}
		// Successes are derived, not counted. For example, 5 distinct valid numbers with 28
		// already used give two attempts and three quota errors, so 2 successes if both sends
		// work.
		successCount = sendMobiles.size() - errorCount;
		// The usage log records successCount, not the number of attempts.
		CSmsUseLog smsUseLog = new CSmsUseLog();
		smsUseLog.setUserId(curUser.getUserId());
		smsUseLog.setUserName(curUser.getName());
		smsUseLog.setSmsNum(successCount);
		reportFormService.saveUseLog(smsUseLog);
		return Message.success(new StringBuilder("发送完毕，共").append(sendMobiles.size())
				.append("个号码，").append(successCount).append("条发送成功，").append(errorCount)
				.append("条发送失败。").toString());
	}
}
