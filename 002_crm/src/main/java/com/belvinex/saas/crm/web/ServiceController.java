/*
 * Exposes the JSON endpoints behind the service record screens: paged listing, single lookup, a
 * per-customer tab, tab counts, follow-up tasks, shared members, changing who is in charge, and
 * create, update and delete. Many handlers check their request parameters first and return
 * Message.error before any service call, then delegate to IServiceService or IServiceTaskService
 * with the user from getCurrentUser. Several read handlers ask haveLookRight before loading data.
 * Write handlers leave refusals to the service and turn selected exception codes into error
 * messages. Date fields bound from forms go through the yyyy-MM-dd editor registered in
 * initBinder.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.model.TotalCount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.CServiceShare;
import com.belvinex.biz.crm.pojo.CServiceTask;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IServiceService;
import com.belvinex.biz.crm.service.IServiceTaskService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/service")
public class ServiceController extends BaseController {

	@Resource
	private IServiceService serviceService;

	@Resource
	private ICustomerService customerService;

	@Resource
	private IServiceTaskService serviceTaskService;

	@RequestMapping
	public String toIndexPage(){
		return "server/server_index";
	}
	
	/**
	 * Filters and paging arrive as a JSON body, unlike the form-bound handlers below. A missing
	 * page falls back to a default Pagination(1, 20).
	 */
	@RequestMapping("/find")
	@ResponseBody
	public Message find(@RequestBody QueryFilters queryFilters){
		Pagination page = queryFilters.getPage();
		if(page == null){
			page = new Pagination(1L, 20L);
		}
		final BUser curUser = this.getCurrentUser();
		page = serviceService.find(page, curUser, queryFilters);
		return Message.success("success", page); 
	}
	
	@RequestMapping("/get")
	@ResponseBody
	public Message get(String serviceId){
		final BUser curUser = this.getCurrentUser();
		
		boolean haveLookRight = false;
		// Any exception from the rights check counts as no right, so a failing check yields the
		// permission error rather than a server error.
		try {
			haveLookRight = serviceService.haveLookRight(curUser.getUserId(), serviceId);
		} catch (Exception e) {
			haveLookRight = false;
		}
		if(!haveLookRight){
			return Message.error("用户权限不足");
		}
		CService service = serviceService.getEntityById(serviceId);
		return Message.success("success",service);
	}

	@RequestMapping("/findTab")
	@ResponseBody
	public Message findTab(String type, String dataId){
		BUser curUser = getCurrentUser();
		// Only the customer tab is handled: the caller must pass customerService.haveRight for
		// that customer id. Any other type, including null, returns a bare error.
		if("customer".equals(type)){
			boolean haveRight = customerService.haveRight(curUser, dataId);
			if(!haveRight){
				return Message.error("用户权限不足");
			}
			List<CService> serviceList = serviceService.findByCustomer(dataId);
			return Message.success("success", serviceList);
		}else{
			return Message.error();
		}
	}

	@RequestMapping("/findTabNum")
	@ResponseBody
	public Message findTabNum(String serviceId){
		BUser curUser = getCurrentUser();
		List<TotalCount> totalCountList = serviceService.findTabNum(curUser.getUserId(), serviceId);
		Map<String, Integer> result = new HashMap<String, Integer>();
		// Counts are keyed by type with Integer values, unlike the string values in the search
		// counts; a repeated type keeps its last count.
		for(TotalCount totalCount : totalCountList){
			result.put(totalCount.getType(), totalCount.getNum());
		}
		return Message.success("success", result);
	}

	@RequestMapping("/findTask")
	@ResponseBody
	public Message findTask(String serviceId){
		if(StringUtils.isEmpty(serviceId)){
			return Message.error("请选择售后");
		}

		BUser curUser = getCurrentUser();
		String userId = curUser.getUserId();
		boolean haveRight = false;
		// Only ServiceException is mapped to no right here; any other exception from the check
		// propagates, unlike get and findShareEmployee, which catch every Exception.
		try {
			haveRight = serviceService.haveLookRight(userId, serviceId);
		}catch(ServiceException e){
			haveRight = false;
		}
		if(!haveRight){
			return Message.error("用户权限不足");
		}

		// The three lists are fetched one after another for the same user and service and returned
		// under fixed keys the page reads.
		Map<String, List<CServiceTask>> result = new HashMap<String, List<CServiceTask>>();
		List<CServiceTask> recentTask = serviceTaskService.findRecentTask(userId, serviceId);
		List<CServiceTask> overdueTask = serviceTaskService.findOverdueTask(userId, serviceId);
		List<CServiceTask> finishedTask = serviceTaskService.findFinishedTask(userId, serviceId);
		result.put("recentTask", recentTask);
		result.put("overdueTask", overdueTask);
		result.put("finishedTask", finishedTask);
		return Message.success("success", result);
	}

	@RequestMapping("/findTopRecentTask")
	@ResponseBody
	public Message findTopRecentTask(String serviceId, Integer total){
		BUser curUser = getCurrentUser();
		if(StringUtils.isEmpty(serviceId)){
			return Message.error("请选择售后");
		}
		// A missing or non-positive total becomes 5, so total 0 or -2 asks for five tasks while
		// total 3 asks for three.
		if(total == null || total.intValue() <= 0){
			total = 5;
		}
		List<CServiceTask> task = serviceTaskService.findTopRecentTask(curUser.getUserId(), serviceId, total);
		return Message.success("success", task);
	}

	@RequestMapping("/createTask")
	@ResponseBody
	public Message createTask(CServiceTask serviceTask){
		// taskTime arrives through the non-lenient yyyy-MM-dd editor, so an empty date field binds
		// to null and is reported as missing below.
		String task = serviceTask.getTask();
		String serviceId = serviceTask.getServiceId();
		Date taskTime = serviceTask.getTaskTime();
		if(StringUtils.isEmpty(task)){
			return Message.error("任务不能为空");
		}
		if(StringUtils.isEmpty(serviceId)){
			return Message.error("售后信息不能为空");
		}
		if(taskTime == null){
			return Message.error("截至时间不能为空");
		}

		BUser curUser = getCurrentUser();
		// Only the task text, service id, service name and time are copied from the request into a
		// fresh entity. Creator, company and assignee always come from the current user, so
		// request values for those fields are ignored.
		CServiceTask addTask = new CServiceTask();
		addTask.setTask(task);
		addTask.setServiceId(serviceId);
		addTask.setServiceName(serviceTask.getServiceName());
		addTask.setTaskTime(taskTime);
		addTask.setCreateById(curUser.getUserId());
		addTask.setCreateByName(curUser.getName());
		addTask.setCompanyId(curUser.getCompanyId());
		addTask.setTaskUserId(curUser.getUserId());
		addTask.setTaskUserName(curUser.getName());
		serviceTaskService.addEntity(addTask);
		return Message.success(new StringBuilder("创建任务【").append(addTask.getTask()).append("】成功").toString());
	}

	@RequestMapping("/finishTask")
	@ResponseBody
	public Message finishTask(String id, String action){
		if(StringUtils.isEmpty(id)){
			return Message.error("参数错误");
		}
		boolean isFinish = true;
		String content = "已修改任务为已完成";
		// Only the exact action unfinish reopens a task; any other value, null included, marks it
		// finished.
		if("unfinish".equals(action)){
			isFinish = false;
			content = "已修改任务为未完成";
		}

		serviceTaskService.changeTaskStatus(getCurrentUser().getUserId(), id, isFinish);
		return Message.success(content);
	}

	@RequestMapping("/findShareEmployee")
	@ResponseBody
	public Message findShareEmployee(String serviceId){
		final BUser curUser = this.getCurrentUser();
		
		boolean haveLookRight = false;
		try {
			haveLookRight = serviceService.haveLookRight(curUser.getUserId(), serviceId);
		} catch (Exception e) {
			haveLookRight = false;
		}
		if(haveLookRight){
			List<CServiceShare> serviceShareList = serviceService.findShareEmployee(serviceId);
			return Message.success("success", serviceShareList);
		}else{
			return Message.error("用户权限不足");
		}
	}
	
	@RequestMapping("/deleteShareEmployee")
	@ResponseBody
	public Message deleteShareEmployee(String[] dataId, String[] toUserId){
		if(dataId == null || dataId.length == 0){
			return Message.error("请选择售后");
		}
		if(toUserId == null || toUserId.length == 0){
			return Message.error("请选择成员");
		}
		// Only an AppleException coded noRight becomes a user-facing error; any other code is
		// rethrown wrapped in a RuntimeException.
		try{
			serviceService.deleteShareEmployee(dataId, toUserId, getCurrentUser());
		}catch(AppleException e ){
			if("noRight".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			throw new RuntimeException(e);
		}
		return Message.success("删除参与成员成功");
	}
	@RequestMapping("/addShareEmployee")
	@ResponseBody
	public Message addShareEmployee(String[] dataId, String[] toUserId){
		if(dataId == null || dataId.length == 0){
			return Message.error("请选择售后");
		}
		if(toUserId == null || toUserId.length == 0){
			return Message.error("请选择成员");
		}
		try{
			serviceService.addShareEmployee(dataId, toUserId, getCurrentUser());
		}catch(AppleException e ){
			if("noRight".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			throw new RuntimeException(e);
		}
		return Message.success("添加参与成员成功");
	}
	
	@RequestMapping("/changeCharge")
	@ResponseBody
	public Message changeCharge(String[] dataId, String toUserId){
		if(dataId == null || dataId.length == 0){
			return Message.error("请选择售后");
		}
		if(StringUtils.isEmpty(toUserId)){
			return Message.error("请选择成员");
		}
		// Both noRight and errorUser are returned as the exception's own message; any other
		// failure is rethrown wrapped.
		try{
			serviceService.changeCharge(dataId, toUserId, getCurrentUser());
		}catch(AppleException e ){
			if("noRight".equals(e.getCode())){
				return Message.error(e.getMessage());
			}else if("errorUser".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			throw new RuntimeException(e);
		}
		String content = "";
		// The success text names the record only when one was transferred, which costs an extra
		// lookup by id; for several, it gives the count, so three ids give a message with 3.
		if(dataId.length == 1){
			CService service = serviceService.getEntityById(dataId[0]);
			content = new StringBuilder("转移售后【").append(service.getTitle()).append("】成功").toString();
		}else{
			content = new StringBuilder("转移").append(dataId.length).append("个售后成功").toString();
		}
		return Message.success(content);
	}
	
	@RequestMapping("/add")
	@ResponseBody
	public Message add(HttpServletRequest request, CService service){
		if(service == null){
			return Message.error("参数错误");
		}
		if(StringUtils.isEmpty(service.getTitle())){
			return Message.error("主题不能为空");
		}
		// When neither customer id nor customer name was bound, the raw customerSearchKey request
		// parameter is used as the customer name. The company error appears only if that is empty
		// too.
		if(StringUtils.isEmpty(service.getCustomerId()) && StringUtils.isEmpty(service.getCustomerName())){
			String customerSearchKey = request.getParameter("customerSearchKey");
			if(StringUtils.isEmpty(customerSearchKey)){
				return Message.error("公司不能为空");
			}else{
				service.setCustomerName(customerSearchKey);
			}
		}
		if(StringUtils.isEmpty(service.getStatus())){
			return Message.error("状态不能为空");
		}
		try {
			service = serviceService.createSevice(getCurrentUser(), service);
		}catch(ServiceException e) {
			if("CUSTOMER_NULL".equals(e.getCode())){
				return Message.error("公司不能为空");
			}else if("CUSTOMER_EXIST".equals(e.getCode())){
				return Message.error(e.getMessage()+"，请联系负责人添加你为参与成员后方可添加售后");
			}
			e.printStackTrace();
			return Message.error("添加售后失败");
		}
		return Message.success(new StringBuilder("添加售后【").append(service.getTitle()).append("】成功").toString(), service);
	}
	
	@RequestMapping("/update")
	@ResponseBody
	public Message update(CService service){
		if(service == null || StringUtils.isEmpty(service.getServiceId())){
			return Message.error("参数错误");
		}
		// Title and status are rejected only when sent as empty strings; null passes, so a request
		// that omits these fields is not refused here.
		if("".equals(service.getTitle())){
			return Message.error("主题不能为空");
		}
		if("".equals(service.getStatus())){
			return Message.error("状态不能为空");
		}
		
		service = serviceService.update(this.getCurrentUser(), service);
		return Message.success(new StringBuilder("编辑售后【").append(service.getTitle()).append("】成功").toString(), service);
	}

	@RequestMapping("/delete")
	@ResponseBody
	public Message delete(String[] ids){
		if(ids == null || ids.length == 0){
			return Message.error("参数错误");
		}

		// The message is built before deletion, while the single record can still be looked up by
		// its id to name its title.
		String content = "";
		if(ids.length == 1){
			CService service = serviceService.getEntityById(ids[0]);
			content = new StringBuilder("删除售后【").append(service.getTitle()).append("】成功").toString();
		}else{
			content = new StringBuilder("删除选中的").append(ids.length).append("个售后成功").toString();
		}

		try{
			serviceService.deleteService(getCurrentUser(), ids);
		}catch(ServiceException e){
			// This check matches the code NoRight with a capital N. The message is cut to its
			// first 13 characters plus an ellipsis when longer than 15: a 20-character text
			// becomes 13 characters and "...", while one of exactly 15 is kept whole. Any other
			// ServiceException returns its message unchanged.
			if("NoRight".equals(e.getCode())){
				String str = e.getMessage();
				str = str.length() > 15 ? new StringBuilder(str.substring(0, 13)).append("...").toString() : str;
				str = new StringBuilder("你无权删除【").append(str).append("】").toString();
				return Message.error(str);
			}
			return Message.error(e.getMessage());
		}
		return Message.success(content);
	}

	@InitBinder    
    public void initBinder(WebDataBinder binder) {
		// Non-lenient parsing rejects an out-of-range day or month instead of rolling it over. The
		// true flag lets an empty field bind as null rather than fail.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
        binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
    }
}
