/*
 * Redirects requests for the site root to /push, making the customer-push page the landing screen.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.saas.crm.common.web.BaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/")
public class IndexController extends BaseController{
	
	@RequestMapping
	public String index() {
		return "redirect:/push";
	}
	
}
