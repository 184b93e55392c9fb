/*
 * Serves the customer-push screen: one method renders its page, and the others answer AJAX calls
 * with a Message wrapping whatever ICustomerPushService returns. Lookups and pushes go straight to
 * the service, passing the logged-in user from BaseController where the service takes one. The
 * search and the Excel export take the same eight optional filters and build the same parameter
 * map. The search pages its results through getPage(request), while the export fetches an unpaged
 * list and streams it as a spreadsheet into the response.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.model.CustomerVsPush;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.pojo.CCustomerPush;
import com.belvinex.biz.crm.service.ICustomerPushService;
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
@RequestMapping("/push")
public class CustomerPushController extends BaseController{
	
	@Resource
	private ICustomerPushService customerPushService;
	
	@RequestMapping
	public String index() {
		// View name handed to the view resolver; IndexController redirects the site root to this
		// mapping.
		return "push/push";
	}
	
	@RequestMapping(value="/getPush")
	@ResponseBody
	public Message getPush(String id) {
		CCustomerPush push = customerPushService.getEntityById(id);
		return Message.success("success",push);
	}
	
	@RequestMapping(value="/findLikeResult")
	@ResponseBody
	public Message findLikeResult(String id) {
		List<CrawleResultVO> vo = customerPushService.findLikeResult(id);
		return Message.success("success",vo);
	}
	
	@RequestMapping(value="/getSelectedPush")
	@ResponseBody
	public Message getSelectedPush(String pushId,String selectedId) {
		AdminUser user = getCurrentUser();
		// The service receives the current user together with both ids, and the controller returns
		// whatever push object comes back without checks of its own.
		CCustomerPush push = customerPushService.getSelectedPush(user,pushId,selectedId);
		return Message.success("success",push);
	}
	
	@RequestMapping(value="/find")
	@ResponseBody
	public Message find(String createType,String startTime,String endTime,String pushStartTime,
			String pushEndTime,String chargeUserName,String companyName,String pushStatus) {
		Map<String,Object> param = new HashMap<String, Object>();
		// Blank or empty request parameters become null, so the service sees an unused filter as
		// null rather than an empty string; every key is still put into the map below, so an
		// unused filter is present with a null value.
		if(StringUtils.isEmpty(createType)) {
			createType = null;
		}
		if(StringUtils.isEmpty(startTime)) {
			startTime = null;
		}
		if(StringUtils.isEmpty(endTime)) {
			endTime = null;
		}
		if(StringUtils.isEmpty(pushEndTime)) {
			pushEndTime = null;
		}
		if(StringUtils.isEmpty(pushStartTime)) {
			pushStartTime = null;
		}
		if(StringUtils.isEmpty(chargeUserName)) {
			chargeUserName = null;
		}
		if(StringUtils.isEmpty(companyName)) {
			companyName = null;
		}
		if(StringUtils.isEmpty(pushStatus)) {
			pushStatus = null;
		}
		param.put("createType", createType);
		param.put("startTime", startTime);
		param.put("endTime", endTime);
		param.put("pushStartTime", pushStartTime);
		param.put("pushEndTime", pushEndTime);
		param.put("chargeUserName", chargeUserName);
		param.put("companyName", companyName);
		param.put("pushStatus", pushStatus);
		// Paging settings are read from the current request by the inherited helper, and the
		// service returns the filled page that is sent back.
		Pagination page = getPage(request);
		page = customerPushService.findSystemCustomer(param, page);
		return Message.success("success",page);
	}
	
	@RequestMapping(value="/pushCustomer")
	@ResponseBody
	public Message pushCustomer(CCustomerPush customerPush) {
		// The bound object is replaced by the one the service returns, so the response carries the
		// service's result rather than the submitted form data.
		customerPush = customerPushService.pushCustomer(getCurrentUser(), customerPush);
		return Message.success("推送成功",customerPush);
	}
	
	@RequestMapping(value="/pushSelected")
	@ResponseBody
	public Message pushSelected(String resultId) {
		CCustomerPush customerPush = customerPushService.pushSelected(getCurrentUser(), resultId);
		return Message.success("推送成功",customerPush);
	}
	
	@RequestMapping(value="/exportExcel")
	public void exportExcel(String createType,String startTime,String endTime,String pushStartTime,
			String pushEndTime,String chargeUserName,String companyName,String pushStatus) {
		Map<String,Object> param = new HashMap<String, Object>();
		// Same empty-to-null normalisation as find, so both build identical parameter maps for the
		// same filters; a change to one should be mirrored in the other.
		if(StringUtils.isEmpty(createType)) {
			createType = null;
		}
		if(StringUtils.isEmpty(startTime)) {
			startTime = null;
		}
		if(StringUtils.isEmpty(endTime)) {
			endTime = null;
		}
		if(StringUtils.isEmpty(pushEndTime)) {
			pushEndTime = null;
		}
		if(StringUtils.isEmpty(pushStartTime)) {
			pushStartTime = null;
		}
		if(StringUtils.isEmpty(chargeUserName)) {
			chargeUserName = null;
		}
		if(StringUtils.isEmpty(companyName)) {
			companyName = null;
		}
		if(StringUtils.isEmpty(pushStatus)) {
			pushStatus = null;
		}
		param.put("createType", createType);
		param.put("startTime", startTime);
		param.put("endTime", endTime);
		param.put("pushStartTime", pushStartTime);
		param.put("pushEndTime", pushEndTime);
		param.put("chargeUserName", chargeUserName);
		param.put("companyName", companyName);
		param.put("pushStatus", pushStatus);
		
		// Unlike find, this overload takes no Pagination and returns a plain List, so the export
		// is not limited to one page.
		List<CustomerVsPush> list = customerPushService.findSystemCustomer(param);
		
		// A LinkedHashMap keeps insertion order, so these eleven entries reach the export utility
		// in the order written here, each pairing a field key with its Chinese column header.
		LinkedHashMap<String,String> fieldMap = new LinkedHashMap<String,String>();
		fieldMap.put("customerName", "客户名称");
		fieldMap.put("address", "地址");
		fieldMap.put("phone", "电话");
		fieldMap.put("chargeUserName", "所属用户");
		fieldMap.put("companyName", "用户团队");
		fieldMap.put("createTime", "创建时间");
		fieldMap.put("pushId", "已推送");
		fieldMap.put("pushTime", "推送时间");
		fieldMap.put("isGet", "是否接收");
		fieldMap.put("userOpenId", "是否绑定微信");
		fieldMap.put("createType", "输入来源");
		
		try {
			// The method returns void and has no @ResponseBody, so the spreadsheet is written
			// straight to the response; a ServiceException is only logged and the client gets no
			// error message.
			POIExcelUtil.listToExcel(list, fieldMap, "客户信息", response);
		} catch (ServiceException e) {
			log.error(e.getMessage());
		}
		
	}
	
	
	
	
	
}
