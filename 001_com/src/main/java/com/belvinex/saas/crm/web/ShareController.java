/*
 * Renders the user-share page. The share flag is "no" when a non-empty invitee parameter is
 * present, and "yes" when it is absent or empty.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.saas.crm.common.web.BaseController;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/share")
public class ShareController extends BaseController {
	
	
	@RequestMapping("/index")
	public String share(Model model, String invitee){
		if (!StringUtils.isEmpty(invitee)) {
			model.addAttribute("share", "no");
		} else {
			model.addAttribute("share", "yes");
		}
		return "/recommend/user-share";
	}

}
