/*
 * Returns the H5 home and about views by name. For the about page it sets the model flag isCn when
 * the request's Host header contains "h5crm.example" after its first character, letting that view
 * change by host.
 */
package com.belvinex.saas.crm.h5.web;

import com.belvinex.saas.crm.common.web.BaseController;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/h5/home")
public class HomeH5Controller extends BaseController {
	
	/**
	 * @Description:产品首页
	 * @return
	 */
	@RequestMapping(value = "/index")
	public String index() {
		return "h5/home/index";
	}
	
	@RequestMapping(value="/about")
	public String about(HttpServletRequest request,Model model) {
	    String serverName = request.getHeader("host");
		// indexOf must be above zero, so a host that begins with this text does not set the flag.
		if (StringUtils.isNotEmpty(serverName) && serverName.indexOf("h5crm.example") > 0) {
			model.addAttribute("isCn", true);
		}
		return "h5/home/about";
	}
	
}
