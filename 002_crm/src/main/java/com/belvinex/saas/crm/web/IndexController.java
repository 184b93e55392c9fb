/*
 * Serves the public site pages and a few account actions; each page method puts a "type" attribute
 * in the model, which names the site section, and returns a view name under index/. The root page
 * and /baidu share the session attribute baiduFlag: /baidu sets it when the referer mentions
 * baidu, and from then on a visit to / in that session is redirected back to /baidu. Logout goes
 * through LoginHelper and ends at the login page, and setPassword changes the current account's
 * password through IAccountService.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/")
public class IndexController extends  BaseController{
		
	@Resource
	private IAccountService accountService;
	
	@Resource
	private LoginHelper loginHelper;
	
	/**
	 * With no path of its own, this mapping takes the class-level "/", so it serves the site root.
	 */
	@RequestMapping
	public String index(Model model,HttpServletRequest request,HttpServletResponse response,HttpSession session){
		model.addAttribute("type","index");
		// visitors who came in from baidu keep getting the baidu landing page
		Object objValue = session.getAttribute("baiduFlag");
		if(objValue != null){
			// The only value /baidu stores under this key is Boolean true; a value of any other
			// type would make this cast throw ClassCastException.
			Boolean baiduFlag = (Boolean) objValue;
			if(baiduFlag){
				return "redirect:/baidu";
			}
		}
		return "index/index";
	}
	
	@RequestMapping("/belvinex")
	public String toBelvinexIndex(Model model){
		model.addAttribute("type","index");
		return "index/belvinex_index";
	}
	
	@RequestMapping("/ingdan")
	public String toIndanIndex(Model model){
		model.addAttribute("type","index");
		return "index/ingdan_index";
	}
	
	@RequestMapping("/biz")
	public String toBizIndex(Model model){
		model.addAttribute("type","index");
		return "index/biz_index";
	}
	
	@RequestMapping("/baidu")
	public String toBaiduIndex(Model model,HttpServletRequest request,HttpSession session){
		// The check is a plain substring match on the whole referer, so "baidu" anywhere in the
		// host or the query string counts; a missing referer (null) leaves the session unchanged.
		String referer = loginHelper.getReferer(request);
		if(referer != null && referer.indexOf("baidu") >=0){
			session.setAttribute("baiduFlag", true);
		}
		// The landing view is returned whether or not the flag was set, so a direct visit shows
		// this page but does not make later visits to / redirect here.
		return "index/baidu_index";
	}
	
	
	@RequestMapping("/product")
	public String toIndexDes(Model model){
		model.addAttribute("type","product");
		return "index/index_product";
	}
	
	@RequestMapping("/why")
	public String toIndexWhy(Model model){
		model.addAttribute("type","why");
		return "index/index_why";
	}
	
	@RequestMapping("/price")
	public String toIndexPrice(Model model){
		model.addAttribute("type","price");
		return "index/index_price";
	}
	
	@RequestMapping("/about")
	public String toIndexAbout(HttpServletRequest request,Model model){
		model.addAttribute("type","about");
		return "index/index_about";
	}
	
	@RequestMapping("/interlink")
	public String toIndexInterlink(Model model){
		model.addAttribute("type","interlink");
		return "index/index_interlink";
	}
	
	
	@RequestMapping("/util")
	public String toIndexUtil(Model model){
		model.addAttribute("type","util");
		return "index/index_util";
	}
	
	@RequestMapping("/exit")
	public String exit(HttpServletRequest request,HttpServletResponse response){
		loginHelper.logout(request, response);
		// The "redirect:" prefix makes Spring send the browser a redirect, not render a view, once
		// LoginHelper has ended the login.
		return "redirect:/login";
	}
	
	@RequestMapping("/setPassword")
	@ResponseBody
	public boolean setPassword(@RequestBody String password){
		// isEmpty rejects both null and "", but a body made only of spaces passes and becomes the
		// password.
		if(StringUtils.isEmpty(password)){
			log.info("设置密码为空。");
			return false;
		}
		// The account comes from the current user that BaseController provides; true is returned
		// whenever the update call finishes without throwing.
		BUser curUser = getCurrentUser();
		 accountService.updatePswById(curUser.getAccountId(), password);
		 return true;
	}
}
