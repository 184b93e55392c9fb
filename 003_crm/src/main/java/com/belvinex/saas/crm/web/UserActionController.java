/*
 * Serves the user-activity page: it shows the view with the current week number, returns paged
 * activity rows filtered by company and member name, and exports the unpaged rows to Excel with
 * one column per week. The paged query and the export both build the same two-key filter map for
 * IUserActionService.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.UserAction;
import com.belvinex.biz.crm.service.IUserActionService;
import com.belvinex.saas.crm.common.util.POIExcelUtil2;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/userAction")
public class UserActionController extends BaseController {

    @Resource
    private IUserActionService userActionService;

    @RequestMapping
    public String index(){
    	// The week number comes from the default Calendar, so its first day of the week and its
    	// week-one rule follow the JVM's default locale. The view receives it as WEEK_OF_YEAR.
    	Calendar cal = Calendar.getInstance();  
        cal.setTime(new Date());  
        Integer WEEK_OF_YEAR = cal.get(Calendar.WEEK_OF_YEAR); 
    	model.addAttribute("WEEK_OF_YEAR", WEEK_OF_YEAR);
        return "action/action_index";
    }
    
    @RequestMapping("/find")
    @ResponseBody
    public Message find(String companyName, String name){
    	Pagination page = getPage(request);
    	Map<String, Object> param = new HashMap<String, Object>();
    	// Blank names become null, so the service receives null rather than an empty-string
    	// filter.
    	if(StringUtils.isEmpty(companyName)){
			companyName = null;
		}
    	if(StringUtils.isEmpty(name)){
			name = null;
		}
    	param.put("companyName", companyName);
    	param.put("name", name);
    	page = userActionService.findUserAction(param,page);
        return Message.success("success", page);
    }
    
    @RequestMapping("/exportExcel")
	public void exportExcel(String companyName, String name){
		Map<String, Object> param = new HashMap<String, Object>();
    	if(StringUtils.isEmpty(companyName)){
			companyName = null;
		}
    	if(StringUtils.isEmpty(name)){
			name = null;
		}
    	param.put("companyName", companyName);
    	param.put("name", name);
    	List<UserAction> list = userActionService.findUserActionList(param);
    	LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
    	fieldMap.put("companyName", "团队");
    	fieldMap.put("name", "姓名");
    	fieldMap.put("mobile", "电话");
    	fieldMap.put("source", "来源");
    	fieldMap.put("loginTime", "最后登录时间");
    	// This second header map covers the nested columns. The loop gives keys week1 through
    	// week52 with headers 第1周 to 第52周, which is 52 entries in all.
    	LinkedHashMap<String, String> insideFieldMap = new LinkedHashMap<String, String>();
    	for(int i=1;i<=52;i++){
    		insideFieldMap.put("week"+i, "第"+i+"周");
    	}
    	try {
			// Unlike the team export, this one uses POIExcelUtil2 and passes a property name
			// together with the inner header map. A ServiceException is logged by its message and
			// the handler returns normally.
			POIExcelUtil2.listWithMapToExcel(list, "weekMap", fieldMap, insideFieldMap, "用户行为", response);
		} catch (ServiceException e) {
			log.error(e.getMessage());
		}
	}
    
}
