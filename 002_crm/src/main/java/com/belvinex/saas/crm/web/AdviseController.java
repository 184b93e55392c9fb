/*
 * Stores one piece of user feedback, a contact string plus the feedback text, through the advise
 * service. The outcome is reported back to the caller as a success or error Message.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.service.IAdviseService;
import com.belvinex.saas.crm.common.web.BaseController;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/advise")
public class AdviseController extends BaseController {
	
	@Resource
	private IAdviseService adviseService;
	
	@RequestMapping("/add")
	@ResponseBody
	public Message add(String contactInfo, String advise) {
		// On failure only the exception message is logged, with no stack trace, and the caller
		// gets an error-typed Message that carries no explanatory text.
		Message message = new Message();
		try {
			adviseService.add(contactInfo, advise);
			message.setType(Message.Type.success);
		} catch (Exception e) {
			log.error(e.getMessage());
			message.setType(Message.Type.error);
		}
		return message;
	}

}
