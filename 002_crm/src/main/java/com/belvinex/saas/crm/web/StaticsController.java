/*
 * Maps /statics/tagsNumber, which takes type and dataId parameters and returns null without
 * consulting any service or the current user.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.Message;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/statics")
public class StaticsController {

	@RequestMapping("/tagsNumber")
	@ResponseBody
	public Message tagsNumber(String type, String dataId){
		return null;
	}
	
}
