/*
 * Counts keyword hits for one user across five modules, in the fixed order customer, contacts,
 * communication, opportunity, service. Each count comes from that module's own name search, so
 * each module applies its own visibility rules to the result.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.TotalCount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IOpportunityService;
import com.belvinex.biz.crm.service.ISearchService;
import com.belvinex.biz.crm.service.IServiceService;
import com.belvinex.biz.crm.service.IUserService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 全局搜索的数量取自各模块按名称的搜索
 */
@Service("searchService")
public class SearchServiceImpl implements ISearchService {

	@Resource
	private IUserService userService;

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

	@Override
	public List<TotalCount> findModuleNum(String userId, String key) {
		BUser user = userService.getById(userId);
		List<TotalCount> list = new ArrayList<TotalCount>();
		// A page of size 1 keeps the fetched rows to at most one, and only getTotalCount is read
		// from the result.
		list.add(count("customer", customerService.findAllCustomerByName(user, new Pagination(1L, 1L), key)));
		list.add(count("contacts", contactsService.findAllContactsByName(user, new Pagination(1L, 1L), key)));
		list.add(count("communication", communicationService.findAllCommunicationByName(user, new Pagination(1L, 1L), key)));
		list.add(count("opportunity", opportunityService.findAllOpportunityByName(user, new Pagination(1L, 1L), key)));
		list.add(count("service", serviceService.findAllServiceByName(user, new Pagination(1L, 1L), key)));
		return list;
	}

	private static TotalCount count(String type, Pagination page) {
		TotalCount count = new TotalCount();
		count.setType(type);
		// The long total is cast to int, and target is fixed at -1, the same value the service tab
		// counts use.
		count.setNum((int) page.getTotalCount());
		count.setTarget(-1);
		return count;
	}
}
