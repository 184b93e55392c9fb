/*
 * A /customerResource/find endpoint that always returns an empty success Message; it reads no
 * input and calls no service.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.Message;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/customerResource")
public class CustomerResourceController {
	
	@RequestMapping("/find")
	@ResponseBody
	public Message find() {
		return Message.success();
	}

}
