/*
 * Builds the Weixin JavaScript share configuration for a page URL. It fetches the jsapi ticket
 * from WeixinAPI, signs the url request parameter with JsApiTicketUtil.sign, and adds the
 * configured appId. The resulting map is written as a JSON object straight to the response body.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.saas.crm.common.util.JsApiTicketUtil;
import com.belvinex.saas.crm.common.util.WeixinAPI;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/JsAPI")
public class JsAPIController extends BaseController {
	
	Logger logger = LoggerFactory.getLogger(getClass());
	
	@Resource
	private WeixinAPI weixinAPI;
	@RequestMapping("/getWXShare")
	public String getWXShare(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String strConfig = "";
		String jsapi_ticket = weixinAPI.getJsApiTicket();
		String url = request.getParameter("url");
		logger.info("分享的url:"+url);
		Map<String, String> config = JsApiTicketUtil.sign(jsapi_ticket, url);
		config.put("appId", PropertyConfigurer.getString("appId"));
        JSONObject jsonObject = JSONObject.fromObject(config);
		strConfig = jsonObject.toString();
		logger.info("已返回分享配置, url:"+url);
		// The JSON is printed directly to the response writer, and the handler returns null rather
		// than a view name.
		response.getWriter().print(strConfig);
		return null;
	}

}
