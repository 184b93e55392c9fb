/*
 * Maps two fixed URLs under /error to their error views, returning a view name with no model data.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.saas.crm.common.web.BaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/error")
public class ErrorController extends BaseController {
	
	@RequestMapping("/error404")
	public String error404() {
		return "error/error_404";
	}
	
	@RequestMapping("/errorRepair")
	public String errorRepair() {
		return "error/error_repair";
	}
	
}
