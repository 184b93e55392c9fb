/*
 * Operator endpoints under /crawle. start rejects an empty customerId and otherwise passes it to
 * the crawler service. recommend loads the customer by id and hands it to the push service for a
 * single recommendation. Both return success once the service call returns without throwing.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.ICrawleService;
import com.belvinex.biz.crm.service.ICustomerPushService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.saas.crm.common.web.BaseController;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/crawle")
public class CrawleController  extends BaseController {
	
    @Resource
    private ICrawleService crawleService;
    
    @Resource
    private ICustomerService customerService;
    
    @Resource
    private ICustomerPushService customerPushService; 

	
	@RequestMapping("/start")
	@ResponseBody
	public Message start(String customerId) throws InterruptedException {
		// The empty-id check happens before any service call. recommend has no such check and
		// passes the id straight to getEntityById.
		if (StringUtils.isEmpty(customerId)) return Message.error("error");
		crawleService.startCrawler(customerId);
	    return Message.success();
	}		
	
	@RequestMapping("/recommend")
	@ResponseBody
	public Message recommend(String customerId) {
		CCustomer customer = customerService.getEntityById(customerId);
		customerPushService.recommOneCustomer(customer);
	    return Message.success();
	}		
}
