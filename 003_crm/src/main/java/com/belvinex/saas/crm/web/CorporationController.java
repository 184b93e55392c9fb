/*
 * Company listing under /corporation. find and exportExcel build the same filter map: blank
 * strings become null, and the number bounds are parsed to Integers. find returns a service page
 * inside a Message. exportExcel fetches every match and writes it as an Excel file with nine fixed
 * headers straight to the response.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CorporationVO;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.service.ICorporationService;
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
@RequestMapping(value = "/corporation")
public class CorporationController extends BaseController {

	@Resource
	private ICorporationService corporationService;

	@RequestMapping
	public String index() {
		return "corporation/corporation_index";
	}

	@RequestMapping(value = "/find")
	@ResponseBody
	public  Message find(String companyName,String startNum,String endNum,
			String startTime,String endTime) {
		Integer starnumber = null;
		Integer endnumber = null;
	    Map<String, Object> param = new HashMap<String, Object>();
	    // Spring's StringUtils.isEmpty treats both null and "" as empty, so a blank form field
	    // reaches the service as null.
	    if(StringUtils.isEmpty(companyName)){
	    	companyName=null;
	    }
		if(!StringUtils.isEmpty(startNum)){
			// Integer.parseInt throws NumberFormatException for input such as "abc" or " 5", and
			// nothing in this method catches it.
			starnumber = Integer.parseInt(startNum);
		}
	    if(!StringUtils.isEmpty(endNum)){
	    	endnumber = Integer.parseInt(endNum);
	    }
	    
		if(StringUtils.isEmpty(startTime)) {
			startTime=null;
		}
		if(StringUtils.isEmpty(endTime)) {
			endTime=null;
		}
	    param.put("companyName", companyName);
	    param.put("startNum", starnumber);
	    param.put("endNum", endnumber);
	    param.put("startTime", startTime);
	    param.put("endTime", endTime);
	    // page is a field inherited from BaseController. It is refilled from the request's paging
	    // parameters and then replaced by the service result.
	    page=getPage(request);
	    page = corporationService.findSysAllCompany(param, page);
	    return Message.success("success", page);
	}
	
	@RequestMapping(value = "/exportExcel")  
	public void exportExcel(String companyName,String startNum,String endNum, String startTime,String endTime) {  		    	   
		   Integer starnumber = null;
		   Integer endnumber = null;
		   Map<String, Object> param = new HashMap<String, Object>();
		   if(StringUtils.isEmpty(companyName)){
		    	companyName=null;
		   }
		   if(!StringUtils.isEmpty(startNum)){
			   starnumber = Integer.parseInt(startNum);
		   }
		   if(!StringUtils.isEmpty(endNum)){
			   endnumber = Integer.parseInt(endNum);
		   }
		   if(StringUtils.isEmpty(startTime)) {
			    startTime=null;
		   }
		   if(StringUtils.isEmpty(endTime)) {
				endTime=null;
		   }
		   param.put("companyName", companyName);
		   param.put("startNum", starnumber);
		   param.put("endNum", endnumber);
		   param.put("startTime", startTime);
		   param.put("endTime", endTime);
		   // This overload takes no Pagination, so the export covers every matching company.
		   List<CorporationVO> list = corporationService.findSysAllCompany(param);
		   // LinkedHashMap keeps insertion order, which fixes the column order of the sheet; the
		   // values are the header texts.
		   LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		   fieldMap.put("companyName", "团队");
		   fieldMap.put("createTime", "注册时间");
		   fieldMap.put("source", "注册来源");
		   fieldMap.put("totalUser", "团队人数");
		   fieldMap.put("createByName", "创建人");
		   fieldMap.put("roleName", "创建人身份");
		   fieldMap.put("mobile", "创建人手机");
		   fieldMap.put("email", "创建人邮箱");
		   fieldMap.put("loginTime", "最后一次登录时间");
		   try {
			POIExcelUtil.listToExcel(list, fieldMap, "注册公司", response);
		   } catch (ServiceException e) {
			// A ServiceException is only logged, so the response carries whatever was written
			// before the failure.
			log.error(e.getMessage());
		 }
	}

}
