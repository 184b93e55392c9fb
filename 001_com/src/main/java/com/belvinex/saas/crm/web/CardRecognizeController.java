/*
 * Exposes an HTTP endpoint that takes a card description as a JSON string, parses it, and passes
 * the parsed object to ICardRecognizeService.getInfo. The resulting map is returned as JSON inside
 * a success Message. Input that is empty, does not start with '{' or fails to parse gets the same
 * parameter error. A null result from the service gets a recognition-failure error.
 */
package com.belvinex.saas.crm.web;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.util.JsonHelper;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.service.ICardRecognizeService;

import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 * 名片识别接口
 * <p>
 * 
 */
@Controller
@RequestMapping("/xinhuo/card")
public class CardRecognizeController extends BaseController {

	@Resource
	private ICardRecognizeService cardService;

	/**
	 * 名片识别
	 * 
	 * @param cardUrl 名片信息的JSON字符串
	 * @return Message
	 */
	@RequestMapping("/getInfo")
	@ResponseBody
	public Message getCardInfo(String cardUrl) {
		log.info("名片链接：" + cardUrl);
		if (StringUtils.isNotEmpty(cardUrl) && cardUrl.startsWith("{")) {
			// 判断是否为JSON字符串	
			JSONObject cardJson = null;
			try {
				// Every backslash is removed before parsing, so an escaped payload such as
				// {\"a\":1} becomes {"a":1}.
				cardUrl = cardUrl.replaceAll("\\\\", "");
				cardJson = JSONObject.fromObject(cardUrl);
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
				return Message.error("参数异常，需为Json字符串！");
			}

			Map<String, Object> jsonData = cardService.getInfo(cardJson);
			if (jsonData != null) {
				return Message.success("success", JsonHelper.toJSON(jsonData));
			} else {
				return Message.error("名片识别失败！");
			}
		} else {
			return Message.error("参数异常，需为Json字符串！");
		}
	}

}
