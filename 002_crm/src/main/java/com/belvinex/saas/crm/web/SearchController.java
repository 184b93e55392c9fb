/*
 * Backs a global search page: the index handler renders the view with the key, findModuleNum
 * returns a hit count per module, and five parallel endpoints each return one paged result list
 * for customers, contacts, communications, opportunities or services. Every data endpoint stops
 * early on a null or empty key without calling a service. A key made only of spaces is not empty
 * by this test, so it reaches the services untrimmed. Results are wrapped in Message.success for
 * JSON output, and the lookups are scoped to the user from getCurrentUser.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.TotalCount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IOpportunityService;
import com.belvinex.biz.crm.service.ISearchService;
import com.belvinex.biz.crm.service.IServiceService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/search")
public class SearchController extends BaseController {

	/**
	 * searchService only supplies the per-module counts; each of the five services below feeds
	 * exactly one result endpoint.
	 */
	@Resource
	private ISearchService searchService;

	@Resource
	private ICustomerService customerService;

	@Resource
	private IContactsService contactsService;
	
	@Resource
	private ICommunicationService communicationService;
	
	@Resource
	private IOpportunityService opportunityService;
	
	@Resource
	private IServiceService serviceService;
	
	@RequestMapping
	public String toIndexPage(Model model, String key){
		// A null key stays null and only a non-null key is trimmed; none of the JSON endpoints
		// below trim their key.
		if(key != null){
			key = key.trim();
		}
		model.addAttribute("key", key);
		return "search/index";
	}
	
	@RequestMapping("/findModuleNum")
	@ResponseBody
	public Message findModuleNum(String key){
		BUser curUser = this.getCurrentUser();
		// The response map mixes fixed entries with one entry per count type, and hasResult tells
		// the page whether any counts follow.
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("key", key);
		if(StringUtils.isEmpty(key)){
			result.put("hasResult", "no");
			return Message.success("success", result);
		}
		result.put("hasResult", "yes");
		List<TotalCount> list = searchService.findModuleNum(curUser.getUserId(), key);
		// Each TotalCount's type becomes a map key with its count as a string, so a type T with
		// num 7 yields T -> "7". A repeated type overwrites the earlier entry, and a type equal to
		// key or hasResult would replace those fixed entries.
		for(TotalCount totalCount : list){
			result.put(totalCount.getType(), String.valueOf(totalCount.getNum()));
		}
		return Message.success("success", result);
	}

	@RequestMapping("/searchCustomer")
	@ResponseBody
	public Message searchCustomer(Pagination page, String key){
		// Spring binds page from request parameters. An empty key returns that same page with an
		// empty list instead of querying, and the four handlers below repeat this pattern with
		// their own service.
		if(StringUtils.isEmpty(key)){
			page.setList(new ArrayList<>(0));
			return Message.success("success", page);
		}
		page = customerService.findAllCustomerByName(getCurrentUser(), page, key);
		return Message.success("success", page);
	}

	@RequestMapping("/searchContacts")
	@ResponseBody
	public Message searchContacts(Pagination page, String key){
		if(StringUtils.isEmpty(key)){
			page.setList(new ArrayList<>(0));
			return Message.success("success", page);
		}
		page = contactsService.findAllContactsByName(getCurrentUser(), page, key);
		return Message.success("success", page);
	}
	
	@RequestMapping("/searchCommunication")
	@ResponseBody
	public Message searchCommunication(Pagination page, String key){
		if(StringUtils.isEmpty(key)){
			page.setList(new ArrayList<>(0));
			return Message.success("success", page);
		}
		page = communicationService.findAllCommunicationByName(getCurrentUser(), page, key);
		return Message.success("success", page);
	}
	
	@RequestMapping("/searchOpportunity")
	@ResponseBody
	public Message searchOpportunity(Pagination page, String key){
		if(StringUtils.isEmpty(key)){
			page.setList(new ArrayList<>(0));
			return Message.success("success", page);
		}
		page = opportunityService.findAllOpportunityByName(getCurrentUser(), page, key);
		return Message.success("success", page);
	}
	
	@RequestMapping("/searchService")
	@ResponseBody
	public Message searchService(Pagination page, String key){
		if(StringUtils.isEmpty(key)){
			page.setList(new ArrayList<>(0));
			return Message.success("success", page);
		}
		page = serviceService.findAllServiceByName(getCurrentUser(), page, key);
		return Message.success("success", page);
	}
}
