package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.Message;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/customerResource")
public class CustomerResourceController {
	
	@RequestMapping("/find")
	public Message find() {
		return Message.success();
	}

}
