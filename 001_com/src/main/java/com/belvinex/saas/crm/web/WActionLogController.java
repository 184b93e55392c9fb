/*
 * Serves the /action/valentine pages. The result call stores the submitted actionData through
 * valentineService.addActionLog and returns the saved image_url with the new log id. getInfo takes
 * that id, reloads the log, and reads image_url and fontStr from its JSON actionData for the
 * result view. The make handler only returns its view.
 */
package com.belvinex.saas.crm.web;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.WActionLog;
import com.belvinex.biz.crm.service.IWActionLogService;
import com.belvinex.biz.crm.util.JsonHelper;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.service.IValentineService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/action/valentine")
public class WActionLogController extends BaseController{

	@Resource
	private IWActionLogService actionLogService;
	@Resource
	private IValentineService valentineService;


	@RequestMapping("/make")
	public String make(){
		return "valentine/make";
	}

	@RequestMapping("/getInfo")
	public String getInfo(Model model,String actionLogId){
		// An empty id leads to common/error before any lookup.
		if(StringUtils.isEmpty(actionLogId)){
			model.addAttribute("msg", "请求错误，活动编号不能为空");
			return "common/error";
		}
		WActionLog actionLog = actionLogService.getEntityById(actionLogId);
		String imageUrl = JsonHelper.getValue("image_url", actionLog.getActionData());
		String name = JsonHelper.getValue("fontStr", actionLog.getActionData());
		model.addAttribute("image_url", imageUrl);
		model.addAttribute("name", name);
		log.info("name="+name);
		return "valentine/result";
	}


	@RequestMapping("/result")
	@ResponseBody
	public Message result(Model model,String actionData){
		if(StringUtils.isEmpty(actionData)){
			log.error("msg", "请求错误，actionData不能为空");
			return Message.error("actionData为空");
		}
		WActionLog addActionLog = valentineService.addActionLog(actionData);
		// imageUrl is read from the saved log's actionData, not from the request string, so it
		// reflects whatever addActionLog stored.
		String imageUrl = JsonHelper.getValue("image_url", addActionLog.getActionData());
		Map<String,String> data = new HashMap<String, String>();
		data.put("imageUrl", imageUrl);
		data.put("actionLogId", addActionLog.getActionLogId());
		return Message.success("success",data);
	}

	
}
