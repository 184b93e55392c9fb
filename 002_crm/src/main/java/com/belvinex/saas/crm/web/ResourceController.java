/*
 * Serves the resource-customer pages: a landing view, a list of resource customers for the current
 * user, detail and tab headers for one resource customer, and the user's industry and region
 * setting. The setting endpoints work with a one-time session flag. getResourceSet asks getShowSet
 * whether to prompt for a setting, and updateResourceSet compares the stored setting before saving
 * to pick its reply. Most endpoints log exceptions and turn them into error Messages rather than
 * rethrowing.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.ResourceCustomerVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CResourceContacts;
import com.belvinex.biz.crm.pojo.CResourceSet;
import com.belvinex.biz.crm.service.IResourceCustomerService;
import com.belvinex.biz.crm.service.IResourceSetService;
import com.belvinex.biz.crm.service.IUserGuideService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/resource")
public class ResourceController extends BaseController {
	@Resource
	private IResourceCustomerService resourceCustomerService;
	@Resource
	private IResourceSetService resourceSetService;
	@Resource
	private IUserGuideService userGuideService;
	
	@RequestMapping
	public String toIndexPage(Model model) {
		// Calls the user-guide service for the current user on every visit to the index page.
		userGuideService.mergeResourceGuide(getCurrentUser());
		return "resource/index";
	}
	
	@RequestMapping("/find")
	@ResponseBody
	public Message find() {
		try {
			Pagination page = resourceCustomerService.find(getCurrentUser());
			return Message.success("success",page);
		}
		catch(ServiceException se){
			return Message.error(se.getMessage());
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}
	
	@RequestMapping("/setting/get")
	@ResponseBody
	public Message getResourceSet(HttpSession session) {
		try {
			Map<String, Object> result = new HashMap<String, Object>();
			CResourceSet resourceSet = resourceSetService.getByUser(getCurrentUser());
			result.put("needShowSet", getShowSet(session));
			result.put("resourceSet", resourceSet);
			
			return Message.success("success", result);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}

	/**
	 * Returns true at most once per session: only when no needShowSet attribute exists yet and the
	 * user's setting has both province and industry empty. Either way it stores false in the
	 * session, so later calls in that session return false even if the setting is still empty.
	 */
	private Boolean getShowSet(HttpSession session) {
		BUser user = getCurrentUser();
		CResourceSet resourceSet = resourceSetService.getByUser(user);
		Object objValue = session.getAttribute("needShowSet");
		//第一次打开页面且行业和地区为空
		if (objValue == null 
				&& StringUtils.isEmpty(resourceSet.getProvince())
				&& StringUtils.isEmpty(resourceSet.getIndustryType())) {
			session.setAttribute("needShowSet", false);
			return true;
		}
		session.setAttribute("needShowSet", false);
		return false;
	}
	
	/**
	 * 获取tab页信息(header)
	 * @param resCustomerId
	 */
	@RequestMapping("/infoTab")
	@ResponseBody
	public Message infoTab(String resCustomerId) {
		List<CResourceContacts> list = resourceCustomerService.findContacts(resCustomerId);
		List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
		// Builds two header tabs: the data tab has an empty count, and the contacts tab shows how
		// many contacts findContacts returned for this resource customer.
		Map<String, Object> map = new HashMap<String, Object>();	
		map.put("dataType", "data");
		map.put("displayName", "资料");
		map.put("number", "");
		listMap.add(map);
		
		// A new map is needed here, because reusing the first would overwrite the data tab already
		// added to the list.
		map = new HashMap<String, Object>();
		map.put("dataType", "contacts");
		map.put("displayName", "联系人");
		map.put("number", list.size());
		listMap.add(map);
		return Message.success("success", listMap);
	}
	
	/**
	 * 资源客户信息
	 * @param resCustomerId
	 */
	@RequestMapping("/get")
	@ResponseBody
	public Message getInfo(String resCustomerId) {
		try {
			// An empty id is rejected before the service is called.
			if (StringUtils.isEmpty(resCustomerId)) {
				return Message.error("资源客户编号不能为空");
			} 
			ResourceCustomerVO info = resourceCustomerService.getHideInfo(resCustomerId);
			return Message.success("success", info);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}
	
	@RequestMapping("/setting/update")
	@ResponseBody
	public Message updateResourceSet(CResourceSet resourceSet) {
		try {
			// Rejects the request only when both fields are empty, so an industry or a province
			// alone is enough to save.
			if (StringUtils.isEmpty(resourceSet.getIndustryType())
					&& StringUtils.isEmpty(resourceSet.getProvince())) {
				return Message.error("请选择行业和地区");
			}

			BUser curUser = getCurrentUser();
			// The old setting is read before the update so the reply can tell a first-time setup,
			// with both old fields empty, from a change. A change gets the notice that new
			// resources apply from the next day.
			CResourceSet oldSet = resourceSetService.getByUser(curUser);
			resourceSetService.updateResourceSet(curUser, resourceSet);
			
			if (StringUtils.isEmpty(oldSet.getProvince())
					&& StringUtils.isEmpty(oldSet.getIndustryType())) {
				return Message.success("资源设置保存成功");
			} else {
				return Message.success("资源设置保存成功，资源更新明天起生效，记得查看哦~");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统错误");
		}
	}
}
