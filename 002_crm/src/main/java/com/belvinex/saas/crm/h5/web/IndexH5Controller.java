/*
 * Handles the root of the H5 section: the bare /h5 path renders the index view and /h5/exit logs
 * the user out and redirects to the site root.
 */
package com.belvinex.saas.crm.h5.web;

import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 首页
 *
 */
@Controller
@RequestMapping(value = "/h5")
public class IndexH5Controller extends BaseController{
	
	@Resource
    private IAccountService accountService;
	
	@Resource
	private LoginHelper loginHelper;
	
	/**
	 * A mapping with no value binds this method to the class path /h5 itself.
	 */
	@RequestMapping
	public String index(Model model, HttpServletRequest request, HttpServletResponse response, HttpSession session) {
		return "h5/index/index";
	}
	
	@RequestMapping(value = "/exit")
	public String exit(HttpServletRequest request, HttpServletResponse response) {
		// Logout is delegated to LoginHelper, which is given both request and response; the
		// redirect to "/" is returned only after it completes.
		loginHelper.logout(request, response);
		return "redirect:/";
	}

}
