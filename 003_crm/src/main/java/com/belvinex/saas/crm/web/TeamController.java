/*
 * Backs the team page: it renders the view, returns one page of registered users, updates a user's
 * extended record and streams the user list as an Excel sheet. The table and the export filter by
 * company name, time range and the WeChat and customer flags. These filters travel as a map into
 * ITeamService, which has a paged findAllUser for the table and an unpaged one for the export.
 * Paging comes from the inherited request through getPage, and the export writes to the inherited
 * response.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.TeamUserVO;
import com.belvinex.biz.crm.pojo.AdminExtUser;
import com.belvinex.biz.crm.service.ITeamService;
import com.belvinex.biz.crm.util.POIExcelUtil;
import com.belvinex.saas.crm.common.web.BaseController;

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
@RequestMapping("/team")
public class TeamController extends BaseController {

    @Resource
    private ITeamService teamService;

    @RequestMapping
    public String index(){
        return "team/team_index";
    }
    
    @RequestMapping("/find")
    @ResponseBody
    public Message find(
    		String companyName,
    		String startTime,
    		String endTime,
    		String hasWeixin,
    		String hasCustomer){
    	// The keys here must match what findAllUser reads. StringUtils.isEmpty is true for both
    	// null and "", so each blank form field becomes null and a cleared filter reads as absent.
    	Map<String, Object> param = new HashMap<String, Object>();
    	if(StringUtils.isEmpty(companyName)){
			companyName = null;
		}
    	if(StringUtils.isEmpty(startTime)){
			startTime = null;
		}
    	if(StringUtils.isEmpty(endTime)){
			endTime = null;
		}
    	if(StringUtils.isEmpty(hasWeixin)){
			hasWeixin = null;
		}
    	if(StringUtils.isEmpty(hasCustomer)){
			hasCustomer = null;
		}
    	param.put("companyName", companyName);
    	param.put("startTime", startTime);
    	param.put("endTime", endTime);
    	param.put("hasWeixin", hasWeixin);
    	param.put("hasCustomer", hasCustomer);
    	// The page built by getPage goes to the service, and the page the service returns, not the
    	// original one, goes back to the client.
    	Pagination page = getPage(request);
    	page = teamService.findAllUser(param,page);
        return Message.success("success", page);
    }
    
    @RequestMapping("/updateExtUser")
    @ResponseBody
    public Message updateExtUser(AdminExtUser adminExtUser){
    	// The object the service returns, not the bound input, is sent back as the payload.
    	adminExtUser = teamService.updateExtUser(adminExtUser);
        return Message.success("更新成功", adminExtUser);
    }
    
	@RequestMapping("/exportExcel")
	public void exportExcel(
			String companyName,
			String startTime,
			String endTime,
			Boolean hasWeixin,
    		Boolean hasCustomer) {
		// The two flags are bound as Boolean here rather than String, so only the three text
		// filters get the blank-to-null step.
		Map<String, Object> param = new HashMap<String, Object>();
		if(StringUtils.isEmpty(companyName)){
			companyName = null;
		}
		if(StringUtils.isEmpty(startTime)){
			startTime = null;
		}
		if(StringUtils.isEmpty(endTime)){
			endTime = null;
		}
		param.put("companyName", companyName);
		param.put("startTime", startTime);
		param.put("endTime", endTime);
		param.put("hasWeixin", hasWeixin);
		param.put("hasCustomer", hasCustomer);
		List<TeamUserVO> list = teamService.findAllUser(param);
		// The insertion order of this LinkedHashMap fixes the column order. Each key names a
		// property read from TeamUserVO, and each value is its column header.
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		fieldMap.put("createTime", "注册时间");
		fieldMap.put("companyName", "团队");
		fieldMap.put("name", "姓名");
		fieldMap.put("mobile", "手机号");
		fieldMap.put("email", "邮箱");
		fieldMap.put("roleName", "角色");
		fieldMap.put("loginTime", "最后登录时间");
		fieldMap.put("hasCustomer", "有无数据");
		fieldMap.put("wopenid", "绑定微信");
		fieldMap.put("remark", "备注");
		try {
			// A ServiceException is logged by its message and not rethrown, so the handler returns
			// normally.
			POIExcelUtil.listToExcel(list, fieldMap, "注册用户", response);
		} catch (ServiceException e) {
			log.error(e.getMessage());
		}
	}
    
}
