/*
 * Renders the mobile search page and passes the requested search type to the view, using "all"
 * when the parameter is missing or empty.
 */
package com.belvinex.saas.crm.h5.web;

import com.belvinex.saas.crm.common.web.BaseController;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 手机端搜索功能
 */
@Controller  
@RequestMapping("/h5/search")
public class SearchH5Controller extends BaseController {
	
	@RequestMapping("/index")
	public String toSearchPage(Model model,String searchType){
		// Both null and "" fall back to "all".
		if(StringUtils.isEmpty(searchType)){
			searchType = "all";
		}
		model.addAttribute("searchType", searchType);
		return "h5/search/search";
	}
	
}
