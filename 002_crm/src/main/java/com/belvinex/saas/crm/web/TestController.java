/*
 * Two mappings under /test, each returning a fixed view name with no input or model data.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.saas.crm.common.web.BaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/test")
public class TestController extends BaseController {

	@RequestMapping("test")
	public String test() {
		return "login_ok";
	}

	@RequestMapping("index")
	public String index() {
		return "index/knowleage_tagDetail";
	}
}
