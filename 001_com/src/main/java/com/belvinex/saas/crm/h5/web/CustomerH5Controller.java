/*
 * Spring MVC controller behind the mobile customer pages, serving both rendered views and JSON
 * endpoints. Page handlers fill a Model and return a view name, while the @ResponseBody handlers
 * wrap service results in Message.success or Message.error. Nearly every handler resolves the
 * caller with getCurrentUser from BaseController and passes that user to the services. Access is
 * checked either through a null result from getByUserAndId or an explicit haveRight call, and the
 * NoRight and CUSTOMER_EXIST ServiceException codes are turned into error messages. Excel import
 * is guarded by a per-user progress record, which the client then reads through importProgress.
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerReport;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.CCustomerShare;
import com.belvinex.biz.crm.pojo.CCustomerTag;
import com.belvinex.biz.crm.pojo.CCustomerTask;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.ICustomerTagService;
import com.belvinex.biz.crm.service.ICustomerTaskService;
import com.belvinex.biz.crm.service.ICustomerUserTagService;
import com.belvinex.biz.crm.service.IImportProgressService;
import com.belvinex.biz.crm.util.POIExcelUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value="/h5/customer")
public class CustomerH5Controller extends BaseController{

	/**
	 * Used only where the handler writes straight to the response (template download, export), so
	 * failures there are logged instead of being returned as a Message.
	 */
	protected Logger log = LoggerFactory.getLogger(CustomerH5Controller.class);
	
	/**
	 * The services are injected by the container; customerService does most of the work, and the
	 * other services cover tasks, tags, contacts, communications and import progress.
	 */
	@Resource
	private ICustomerService customerService;
	@Resource
	private ICustomerTaskService customerTaskService;
	@Resource
	private ICustomerTagService customerTagService;
	@Resource
	private ICustomerUserTagService customerUserTagService;
	@Resource
	private IImportProgressService importProgressService;
	@Resource
	private IContactsService contactsService;
	@Resource
	private ICommunicationService communicationService;
	
	/**
	 * Renders the first page of the customers visible to the current user; null filters are passed
	 * to find, together with the filter options built for that user by getReportFilter.
	 */
	@RequestMapping(value="/list")
	public String toListPage(Model model) {
		model.addAttribute("title", "客户列表");
		BUser curUser = getCurrentUser();
		Map<String,Object> condition = customerService.getReportFilter(curUser);
		model.addAttribute("condition",condition);
		// Page 1, with the size read from the h5_page_size property and defaulting to 10 when that
		// property is absent.
		Pagination page =new Pagination(1,PropertyConfigurer.getInteger("h5_page_size",10));
		page = customerService.find(page, curUser, null);
		model.addAttribute("customerPage",page);
		return "h5/customer/customer_list";
	}

	/**
	 * A blank id goes to the generic error view, and a null lookup goes to the no_right view; the
	 * related lists are loaded only after both checks pass.
	 */
	@RequestMapping(value = "/detail")
	public String toDetailPage(Model model,String customerId) {
		model.addAttribute("title", "客户详情");
		BUser curUser = getCurrentUser();
		if(StringUtils.isBlank(customerId)){
			return "h5/common/error";
		}
		// getByUserAndId returns null both for a missing customer and for one the user may not
		// see, so both cases render the same no-permission page.
		CCustomer customer = customerService.getByUserAndId(curUser, customerId);
		if(customer==null){
			model.addAttribute("msg", "用户权限不足");
			return "h5/common/no_right";
		}else{
			model.addAttribute("customer", customer);
		}
		// defaultIfBlank keeps null or blank parts from appearing as "null". For example, area
		// "中国", province "广东", city null and address "X路1号" give "中国广东X路1号".
		String totalAddress = StringUtils.defaultIfBlank(customer.getArea(), "")
				+ StringUtils.defaultIfBlank(customer.getProvince(), "")
				+ StringUtils.defaultIfBlank(customer.getCity(), "")
				+ StringUtils.defaultIfBlank(customer.getAddress(), "");
		model.addAttribute("totalAddress", totalAddress);
		// Contacts and shares are looked up by customer id alone, which relies on the access check
		// done above by getByUserAndId.
		List<CContacts> contactses = contactsService.findByCustomer(customerId);
		model.addAttribute("contactses", contactses);
		List<CCommunication> communications = communicationService.findByCustomer(curUser, customerId);
		model.addAttribute("communications", communications);
		List<CCustomerTask> customerTasks = customerService.findTask(curUser, customerId);
		model.addAttribute("customerTasks", customerTasks);
		List<CCustomerShare> customerShares = customerService.findCustomerShareEmployee(customerId);
		model.addAttribute("customerShares", customerShares);
		return "h5/customer/customer_detail";
	}
	@RequestMapping(value = "/toAdd")
	public String toAddPage(Model model) {
		model.addAttribute("title", "新增客户");
		return "h5/customer/customer_add";
	}
	/**
	 * Applies the same blank-id and access checks as the detail page before showing the edit form.
	 */
	@RequestMapping(value = "/toEdit")
	public String toEditPage(Model model,String customerId) {
		model.addAttribute("title", "编辑客户");
		BUser curUser = getCurrentUser();
		if(StringUtils.isBlank(customerId)){
			return "h5/common/error";
		}
		CCustomer customer = customerService.getByUserAndId(curUser, customerId);
		if(customer==null){
			model.addAttribute("msg", "用户权限不足");
			return "h5/common/no_right";
		}else{
			model.addAttribute("customer", customer);
		}
		return "h5/customer/customer_edit";
	}

	/**
	 * 查询客户
	 * @param queryFilters
	 * @return
	 */
	@RequestMapping(value = "/find")
	@ResponseBody
	public Message find(@RequestBody QueryFilters queryFilters) {
		// The page is null when the JSON body omits it, so this falls back to page 1 with the
		// configured h5 page size.
		Pagination page = queryFilters.getPage();
		if(page==null){
			page = new Pagination(1,PropertyConfigurer.getInteger("h5_page_size",10));
		}
		BUser curUser = getCurrentUser();
		page=customerService.find(page,curUser,queryFilters);
		return Message.success("success", page);
	}
	
	@RequestMapping(value="/infoTab")
	@ResponseBody
	public Message infoTab(String id){
		// findTabNum must return a mutable list of six counts. Inserting 1 at index 1 shifts them
		// right so that they line up with the seven tab names: counts [3,2,0,1,4,5] become
		// [3,1,2,0,1,4,5].
		List<Integer> list=customerService.findTabNum(getCurrentUser(),id);
		// 资料页签不显示数量，此处仅占位
		list.add(1,1);
		String[] dataTypes={"report","data","contact","chance","service","task","staff"};
		String[] displayNames={"拜访报告","资料","联系人","商机","售后","任务日程","参与成员"};
		List<Map<String,Object>> listMap=new ArrayList<>();
		// The loop runs over the list size and indexes the two name arrays, so the list has to end
		// up with at most seven entries or the array access fails.
		for(int i=0;i<list.size();i++){
			Map<String,Object> map=new HashMap<>();
			map.put("dataType", dataTypes[i]);
			map.put("displayName", displayNames[i]);
			// Index 1 is the 资料 tab, which sends an empty string instead of its placeholder count.
			map.put("number", i!=1?list.get(i):"");
			listMap.add(map);
		}
		return Message.success("success",listMap );
	}
	
	/**
	 * 新增客户
	 * @param customer
	 * @return
	 */
	@RequestMapping(value = "/add")
	@ResponseBody
	public Message add(CCustomer customer) {
		// Only a null or empty name is rejected here; a whitespace-only name reaches the service.
		if (StringUtils.isEmpty(customer.getCustomerName())) {
			return Message.error("客户名称不能为空");
		}
		try {
			customer=customerService.createCustomer(getCurrentUser(),customer);
		} catch (ServiceException e) {
			// For a duplicate name, the service's own message is returned; every other
			// ServiceException gets a generic failure text and is printed.
			if("CUSTOMER_EXIST".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			e.printStackTrace();
			return Message.error("添加客户失败");
		}
		return Message.success("添加客户【" + customer.getCustomerName() + "】成功",customer);
	}

	/**
	 * 编辑客户
	 * @param customer
	 * @return
	 */
	@RequestMapping(value = "/update")
	@ResponseBody
	public Message update(CCustomer customer) {
		// The customer id is required because update targets an existing record.
		if (StringUtils.isEmpty(customer.getCustomerId())) {
			return Message.error("参数错误");
		}
		// Only an explicitly empty name is rejected; a null name, meaning the field was not sent,
		// still goes to updateCustomer.
		if ("".equals(customer.getCustomerName())) {
			return Message.error("公司名称不能为空");
		}
		try {
			customer =customerService.updateCustomer(getCurrentUser(), customer);
		} catch (ServiceException e) {
			// A duplicate name maps to a fixed message, and other service codes pass the service's
			// message through.
			if("CUSTOMER_EXIST".equals(e.getCode())){
				return Message.error("公司名称不能重复");
			}
			e.printStackTrace();
			return Message.error(e.getMessage());
		}
		
		return Message.success("编辑客户【" + customer.getCustomerName() + "】成功",customer);
	}
	
	/**
	 * 删除客户
	 * @param ids
	 * @return
	 */
	@RequestMapping(value = "/delete")
	@ResponseBody
	public Message delete(String[] ids) {
		// 校验
		if (ids == null || ids.length == 0) {
			return Message.error("请选择客户");
		}
		String content = "";
		// The name for a single deletion is read before deleteCustomer runs. The success text is
		// built first but is returned only if the delete does not throw.
		if (ids.length == 1) {
			CCustomer customer =  customerService.getEntityById(ids[0]);
			content = "删除客户【" + customer.getCustomerName() + "】成功";
		} else {
			content = "删除选中的" + ids.length + "个客户成功";
		}
		try {
			customerService.deleteCustomer(getCurrentUser(), ids);
		} catch (ServiceException e) {
			// NoRight and every other code both return the service's message; the only difference
			// is the stack trace printed for the other codes.
			if("NoRight".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			e.printStackTrace();
			return Message.error(e.getMessage());
		}
		return Message.success(content);
	}

	/**
	 * 客户转移负责人
	 * @param dataId
	 * @param toUserId 转移负责人
	 * @return
	 */
	@RequestMapping(value = "/changeCharge")
	@ResponseBody
	public Message changeCharge(String[] dataId, String toUserId) {
		// 校验
		if (dataId == null || dataId.length == 0) {
			return Message.error("请选择客户");
		}
		if (StringUtils.isEmpty(toUserId)) {
			return Message.error("请选择成员");
		}
		try {
			// All the ids are transferred in one service call; the success text is built
			// afterwards and looks up the name only when exactly one customer was moved.
			customerService.changeCharge(getCurrentUser(), toUserId, dataId);
		} catch (ServiceException e) {
			if("NoRight".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			e.printStackTrace();
			return Message.error(e.getMessage());
		}
		String content = "";
		if (dataId.length == 1) {
			CCustomer customer = customerService.getEntityById(dataId[0]);
			content = "转移客户【" + customer.getCustomerName() + "】成功";
		} else {
			content = "转移选中的" + dataId.length + "个客户成功";
		}

		return Message.success(content);
	}


	/**
	 * 获取客户
	 * @param dataId
	 * @return
	 */
	@RequestMapping(value = "/get")
	@ResponseBody
	public Message get(String dataId) {
		// A null result covers both a missing customer and one the user may not see.
		CCustomer customer = customerService.getByUserAndId(getCurrentUser(), dataId);
		if(customer==null){
			return Message.error("您无权查看该客户");
		}
		return Message.success("success", customer);
	}


	/**
	 * 客户详情-查找近期、逾期和已完成的任务
	 * @param customerId
	 * @return
	 */
	@RequestMapping(value = "/findTask")
	@ResponseBody
	public Message findTask(String customerId) {
		if (StringUtils.isEmpty(customerId)) {
			return Message.error("请选择客户");
		}
		BUser curUser = getCurrentUser();
		String userId = curUser.getUserId();
		// The access check runs before the three task queries, and each query is also scoped to
		// the current user's id.
		boolean haveRight = customerService.haveRight(curUser, customerId);
		if (!haveRight) {
			return Message.error("用户权限不足");
		}
		// The response map has the keys recentTask, overdueTask and finishedTask, each holding
		// that query's list.
		Map<String, List<CCustomerTask>> result = new HashMap<>();
		List<CCustomerTask> recentTask = customerTaskService.findRecentTask(userId, customerId);
		List<CCustomerTask> overdueTask = customerTaskService.findOverdueTask(userId, customerId);
		List<CCustomerTask> finishedTask = customerTaskService.findFinishedTask(userId, customerId);
		result.put("recentTask", recentTask);
		result.put("overdueTask", overdueTask);
		result.put("finishedTask", finishedTask);
		return Message.success("success", result);
	}

	/**
	 * 查找客户未完成的任务
	 * @param id 客户ID
	 * @param total 条数
	 * @return
	 */
	@RequestMapping(value = "/findTopUnfinishTask")
	@ResponseBody
	public Message findTopUnfinishTask(String id, Integer total) {
		if (StringUtils.isEmpty(id)) {
			return Message.error("请选择客户");
		}
		// A missing or non-positive count falls back to 5: total=0 gives 5, and total=3 stays 3.
		if (total == null || total <= 0) {
			total = 5;
		}
		List<CCustomerTask> task = customerService.findTopUnfinishTask(getCurrentUser(), id, total);
		return Message.success("success", task);
	}

	@RequestMapping(value = "/finishTask")
	@ResponseBody
	public Message finishTask(String id,String action) {
		if (StringUtils.isEmpty(id)) {
			return Message.error("参数错误");
		}
		String content="";
		// Only the exact value "unfinish" reopens the task; any other action, including null,
		// marks it finished.
		if("unfinish".equals(action)){
			customerService.unfinishTask(getCurrentUser(), id);
			content="已修改任务为未完成";
		}else{
			customerService.finishTask(getCurrentUser(), id);
			content="已修改任务为已完成";
		}
		return Message.success(content);
	}

	/**
	 * 添加任务日程
	 * @param task
	 * @return
	 */
	@RequestMapping(value = "/createTask")
	@ResponseBody
	public Message createTask(CCustomerTask task) {
		// The three checks run in order and report only the first missing field. taskTime is bound
		// through initBinder, so an empty date string arrives as null and is caught here.
		if (StringUtils.isEmpty(task.getTask())) {
			return Message.error("任务不能为空");
		}
		if (task.getTaskTime() == null) {
			return Message.error("截至时间不能为空");
		}
		if (StringUtils.isEmpty(task.getCustomerId())) {
			// This error echoes the submitted task back as data.
			return Message.error("请选择客户", task);
		}
		task=customerService.createTask(getCurrentUser(), task);
		return Message.success("创建任务【" + task.getTask() + "】成功",task);
	}

	/**
	 * 删除任务日程
	 * @param taskId
	 * @return
	 */
	@RequestMapping(value = "/deleteTask")
	@ResponseBody
	public Message deleteTask(String taskId) {
		if (StringUtils.isEmpty(taskId)) {
			return Message.error("请选择要删除的任务日程");
		}
		customerService.deleteTask(getCurrentUser(), taskId);
		return Message.success("删除任务日程成功");
	}

	@RequestMapping(value = "/findShareEmployee")
	@ResponseBody
	public Message findShareEmployee(String id) {
		// The participant list is returned only after haveRight confirms access to that customer.
		if (!customerService.haveRight(getCurrentUser(), id)) {
			return Message.error("用户权限不足");
		}
		List<CCustomerShare> list = customerService.findCustomerShareEmployee(id);
		return Message.success("success", list);
	}

	/**
	 * 删除参与人员
	 * @param dataId
	 * @param toUserId
	 * @return
	 */
	@RequestMapping(value = "/deleteShareEmployee")
	@ResponseBody
	public Message deleteShareEmployee(String[] dataId, String[] toUserId) {
		// Both arrays must be non-empty. The service gets every customer id and every user id in a
		// single call, and how they are paired is left to it.
		if (dataId == null || dataId.length == 0) {
			return Message.error("请选择客户");
		}
		if (toUserId == null || toUserId.length == 0) {
			return Message.error("请选择成员");
		}
		try {
			customerService.deleteShareEmployee(getCurrentUser(), dataId, toUserId);
		} catch (ServiceException e) {
			if("NoRight".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			e.printStackTrace();
			return Message.error(e.getMessage());
		}
		
		return Message.success("删除参与成员成功");
	}

	/**
	 * 添加参与人员
	 * @param dataId
	 * @param toUserId
	 * @return
	 */
	@RequestMapping(value = "/addShareEmployee")
	@ResponseBody
	public Message addShareEmployee(String[] dataId, String[] toUserId) {
		// Mirrors deleteShareEmployee: the same validation and error mapping, but adding members
		// instead.
		if (dataId == null || dataId.length == 0) {
			return Message.error("请选择客户");
		}
		if (toUserId == null || toUserId.length == 0) {
			return Message.error("请选择成员");
		}
		try {
			customerService.addShareEmployee(getCurrentUser(), dataId, toUserId);
		} catch (ServiceException e) {
			if("NoRight".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			e.printStackTrace();
			return Message.error(e.getMessage());
		}
		return Message.success("添加参与成员成功");
	}

	@RequestMapping(value = "/updateShareEmployee")
	@ResponseBody
	public Message updateShareEmployee(String[] customerId, String[] toUserId) {
		if (customerId == null || customerId.length == 0) {
			return Message.error("请选择客户");
		}
		if (toUserId == null || toUserId.length == 0) {
			return Message.error("请选择成员");
		}
		// No exception mapping is done here, so a ServiceException leaves the handler rather than
		// becoming a Message.error.
		customerService.updateShareEmployee(getCurrentUser(), customerId, toUserId);
		return Message.success("设置参与成员成功");
	}

	@RequestMapping(value = "/findCustomerType")
	@ResponseBody
	public Message findCustomerType() {
		// Customer types are scoped by company id, not by the user.
		List<String> list = customerService.findCustomerType(getCurrentUser().getCompanyId());
		return Message.success("success", list);
	}

	
	@RequestMapping(value = "/findPageByName")
	@ResponseBody
	public Message findPageByName(HttpServletRequest request, String keyword) {
		// A blank keyword is still passed to the service, as null or as the empty string, after
		// trimming any non-empty one.
		if (!StringUtils.isEmpty(keyword)) {
			keyword = keyword.trim();
		}
		// getPage receives 1 and 5 here and 1 and 10 in findByName; that is the only paging
		// difference between the two name lookups.
		Pagination page = getPage(request, 1L, 5L);
		page = customerService.findAllCustomerByName(getCurrentUser(), page, keyword);
		return Message.success("success", page);
	}
	
	@RequestMapping(value = "/findByName")
	@ResponseBody
	public Message findByName(HttpServletRequest request, String keyword) {
		// An empty keyword returns success with no data instead of running a search.
		if (StringUtils.isEmpty(keyword)) {
			return Message.success("success");
		}
		keyword = keyword.trim();
		Pagination page = getPage(request, 1L, 10L);
		page = customerService.findCustomerByName(page, getCurrentUser(), keyword);
		return Message.success("success", page);
	}
	
	@RequestMapping(value = "/findTab")
	@ResponseBody
	public Message findTab(String type,String dataId){
		// Only type "service" is handled. dataId is then a service record id used to find its
		// customer, and access is checked only when a customer is found, so a miss returns success
		// with null data.
		if("service".equals(type)){
			CCustomer customer=customerService.getByService(dataId);
			if (customer != null && !customerService.haveRight(getCurrentUser(), customer.getCustomerId())) {
				return Message.error("用户权限不足");
			}
			return Message.success("success", customer);
		}
		// Any other type returns an error with no message text.
		return Message.error();
	}

	/**
	 * 判断客户是否存在
	 * @param customerName
	 * @return
	 */
	@RequestMapping(value = "/isExist")
	@ResponseBody
	public Message isExistCustomer(String customerName) {
		if(StringUtils.isEmpty(customerName)){
			return Message.error("客户名称不能为空");
		}
		BUser curUser = getCurrentUser();
		// The boolean in the response data is true when a customer with this name exists in the
		// user's company; the message then names its current charge user.
		boolean result = customerService.isExistCustomer(customerName, curUser);
		if (result) {
			CCustomer customer = customerService.getByCustomerName(customerName, curUser.getCompanyId());
			return Message.success("该客户负责人为" + customer.getChargeUserName() + "，你需要成为参与员工后才能添加报告", true);
		} else {
			return Message.success("客户不存在,系统将自动创建", false);
		}
	}
	
	@RequestMapping(value = "/importTest")
	public String importTest() {
		return "customer/importTest";
	}
	
	/**
	 * 导入模板下载
	 * @param response
	 */
	@RequestMapping(value = "/downloadTemplate")
	public void downloadTemplate(HttpServletResponse response){
		// With the default empty path, the file resolves to "/customer_template.xls" at the
		// filesystem root.
		String path=PropertyConfigurer.getString("template_path", "");
		File template=new File(path+"/customer_template.xls");
		InputStream in=null;
		OutputStream out=null;
			try {
				if(template.exists()){
					in=new FileInputStream(template);
					out=response.getOutputStream();
					 String filename="customer_template.xls";
                    // The header is set before any bytes are copied, and the file name is
                    // URL-encoded as UTF-8.
                    response.setHeader("content-disposition", "attachment;filename="
                            + URLEncoder.encode(filename, "UTF-8"));
                    // The file is copied in 1024-byte chunks until read returns -1; writing only
                    // len bytes matters because the last read is usually partial.
                    byte[] buffer=new byte[1024];
                    int len=0;
                    while((len=in.read(buffer))!=-1){
                    	out.write(buffer, 0, len);
                    }
				}else {
					log.error("模板文件不存在");
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						log.error(e.getMessage());
					}
				}
			}
	}
	
	/**
	 * The checks run in order: the upload is present, then its name, size and extension, then
	 * there is no import already in progress for this user. Only then is the file parsed.
	 */
	@RequestMapping(value = "/importExcel")
	@ResponseBody
	public Message importExcel(HttpServletResponse response,MultipartFile importFile) throws IOException {
		BUser curUser = getCurrentUser();
		if (importFile == null) {
			return Message.error("文件上传失败");
		}
		if(!checkImportFile(importFile)){
			return Message.error("上传文件格式不正确");
		}
		if(importProgressService.isExistProgress("CUSTOMER", curUser.getUserId())){
			return Message.error("你正在导入客户信息，赤狐只能同时处理一个文件，请稍后重试");
		}
		response.setContentType("text/plain;charset=UTF-8");
		// The keys are the template's header texts and the values are CCustomer properties, so a
		// header has to match one of these texts.
		Map<String,String> fieldMap = new HashMap<String,String>();
		fieldMap.put("公司名称（必填）", "customerName");
		fieldMap.put("电话", "phone");
		fieldMap.put("客户类型", "customerType");
		fieldMap.put("国家", "area");
		fieldMap.put("省份", "province");
		fieldMap.put("城市", "city");
		fieldMap.put("详细地址", "address");
		fieldMap.put("客户简介", "description");
		fieldMap.put("网址", "website");
		fieldMap.put("备注", "remark");
		List<CCustomer> customerList = null;
		// The same row offset is given to the parser, which reads sheet 0 from that row, and to
		// importCustomer.
		int beginRowNum = 1;
		try {
			customerList = POIExcelUtil.excelToList(importFile.getInputStream(), 0, 
					beginRowNum, CCustomer.class, fieldMap);
		} catch (ServiceException e) {
			// NO_DATA is matched against the message, not the code, so the error text returned is
			// that message itself; ERROR_FIELD is matched by code.
			if ("NO_DATA".equals(e.getMessage())) {
				return Message.error(e.getMessage());
			}else if("ERROR_FIELD".equals(e.getCode())){
				return Message.error("导入文件与模板字段不一致，请先下载模板按照模板制作导入文件");
			}else {
				return Message.error("客户信息导入失败");
			}
		}
		// The progress record is started only after parsing succeeds, so a rejected file never
		// leaves an entry that would block the user's next attempt.
		importProgressService.startProgress("CUSTOMER", curUser.getUserId());
		customerService.importCustomer(curUser, customerList, beginRowNum);
		return Message.success("success");
	}
	
	@RequestMapping(value = "/importProgress")
	@ResponseBody
	public Message importProgress(HttpServletResponse response) {
		BUser curUser = getCurrentUser();
		response.setContentType("text/plain;charset=UTF-8");
		return Message.success("success", importProgressService.getProgress("CUSTOMER", curUser.getUserId()));
	}
	
	@RequestMapping("/exportExcel")
	public void exportExcel(HttpServletResponse response,QueryFilters queryFilters) {
		BUser curUser = getCurrentUser();
		List<CustomerReport> customerList = customerService.findAllByFilter(curUser, queryFilters);
		// A LinkedHashMap keeps insertion order, so the columns appear in this order. The mapping
		// runs property to header, the reverse of the import map, and adds source, size, charge
		// user and creation time.
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("customerName", "客户名称");
		fieldMap.put("customerType", "客户类型");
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
		try {
			POIExcelUtil.listToExcel(customerList, fieldMap, "客户信息", response);
		} catch (ServiceException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * The extension check is case-sensitive, so "data.XLS" is rejected while "data.xls" passes.
	 */
	private boolean checkImportFile(MultipartFile importFile) {
		String fileName = importFile.getOriginalFilename();
		long size = importFile.getSize();
		if (StringUtils.isEmpty(fileName) || size == 0) {
			return false;
		}
		// The limit is 10 × 1024 × 1024 = 10485760 bytes, and a file of exactly that size is
		// accepted.
		if (size > (10 * 1024 * 1024)) {
			return false;
		}
		if (!fileName.endsWith(".csv") && !fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")) {
			return false;
		}
		return true;
	}
	
	@RequestMapping("/findUserTag")
	@ResponseBody
	public Message findUserTag() {
		BUser curUser = getCurrentUser();
		List<String> tags = customerUserTagService.findByUser(curUser);
		return Message.success("success", tags);
	}
	
	@RequestMapping("/addUserTag")
	@ResponseBody
	public Message addUserTag(String tag) {
		BUser curUser = getCurrentUser();
		// The WRONG_PARAM and EXISTS codes are reported with the service's own message.
		try {
			customerUserTagService.addUserTag(curUser, tag);
		} catch (AppleException e) {
			if(e.getCode().equals("WRONG_PARAM")){
				return Message.error(e.getMessage());
			}
			if(e.getCode().equals("EXISTS")){
				return Message.error(e.getMessage());
			}
		}
		return Message.success("success");
	}
	
	@RequestMapping("/deteleUserTag")
	@ResponseBody
	public Message deteleUserTag(String tag) {
		BUser curUser = getCurrentUser();
		customerUserTagService.deleteByTag(curUser.getUserId(), tag);
		return Message.success("success");
	}
	
	@RequestMapping("/findAllTag")
	@ResponseBody
	public Message findAllTag() {
		BUser curUser = getCurrentUser();
		List<String> tags = customerTagService.findAllTag(curUser);
		return Message.success("success" ,tags);
	}
	
	@RequestMapping("/findCustomerTag")
	@ResponseBody
	public Message findCustomerTag(String dataId) {
		if (!customerService.haveRight(getCurrentUser(), dataId)) {
			return Message.error("用户权限不足");
		}
		List<String> customerTags =customerTagService.findCustomerTag(dataId);
		return Message.success("success",customerTags  );
	}
	
	@RequestMapping("/deleteCustomerTag")
	@ResponseBody
	public Message deleteCustomerTag(String dataId,String tag) {
		// The tag is removed only after haveRight confirms access to the customer.
		if (!customerService.haveRight(getCurrentUser(), dataId)) {
			return Message.error("用户权限不足");
		}
		customerTagService.deleteCustomerTag(dataId, tag);
		return Message.success("删除标签成功");
	}
	
	@RequestMapping("/addCustomerTag")
	@ResponseBody
	public Message addCustomerTag(String dataId,String tag) {
		BUser curUser = getCurrentUser();
		try {
			// The tag record carries only the customer id and the tag text; the current user is
			// passed to the service separately.
			CCustomerTag customerTag = new CCustomerTag();
			customerTag.setCustomerId(dataId);
			customerTag.setTag(tag);
			customerTagService.addCustomerTag(curUser, customerTag);
		} catch (AppleException e) {
			if (e.getCode().equals("WRONG_PARAM")) {
				return Message.error(e.getMessage());
			}
			if (e.getCode().equals("EXISTS")) {
				 return Message.error(e.getMessage());
			}
		}
		return Message.success("添加标签【" + tag + "】成功");
	}
	
	@RequestMapping("/deleteTag")
	@ResponseBody
	public Message deleteTag(String tag) {
		BUser curUser = getCurrentUser();
		// The tag is removed from the company tags first and then from the current user's own tag
		// list.
		customerTagService.deleteTag(curUser, tag);
		customerUserTagService.deleteByTag(curUser.getUserId(), tag);
		return Message.success("删除标签【"+tag+"】成功");
	}
	
	@RequestMapping(value="/hasCustomer")
	@ResponseBody
	public Message hasCustomer(){
		BUser curUser =getCurrentUser();
		// Uses a default Pagination and empty filters, and answers true when that first page holds
		// any visible customer.
		Pagination page = new Pagination();
		page=customerService.find(page, curUser, new QueryFilters());
		List<CCustomer> customerList=page.getList();
		return Message.success("success", !customerList.isEmpty());
	}
	
	
    @InitBinder
    @Override
    public void initBinder(WebDataBinder binder) {
      // A new format is created on each call because SimpleDateFormat is not thread-safe.
      // Non-lenient parsing rejects a month of 13 instead of rolling it over, and allowEmpty=true
      // binds an empty string to null.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      dateFormat.setLenient(false);
      binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
    }
	
}
