/*
 * Handles callbacks from the Weixin server through two entry points: the REST service method
 * "weixin" and the /weixin/request mapping. Both verify a signature built from the configured
 * token, the timestamp and the nonce. A GET echoes echostr to confirm the endpoint. A POST reads
 * the XML body, records the user action, and dispatches on the event type to WeixinService for a
 * reply. A null reply becomes the plain text "success", and a failed check gives "error".
 */
package com.belvinex.saas.crm.web;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.rest.AbstractRestRequest;
import com.appleframework.rest.annotation.ServiceMethod;
import com.appleframework.rest.annotation.ServiceMethodBean;
import com.belvinex.biz.crm.service.IAddWuserActionLogService;
import com.belvinex.biz.crm.service.IWuserActionLogService;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;
import com.belvinex.saas.crm.service.WeixinService;
import com.belvinex.saas.crm.vo.WxMsg;

import java.io.BufferedReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/weixin")
@ServiceMethodBean
public class WeixinController extends BaseController{
	private static Logger log = LoggerFactory.getLogger(WeixinController.class);

	@Resource
	private WeixinService weixinService;
	
	@Resource
	private IWuserActionLogService wuserActionLogService;
	@Resource
	private IAddWuserActionLogService addWuserActionLogService;

	/**
	 * The REST variant returns WxMsg objects or the reply message for the framework to write.
	 * Exceptions during POST handling are logged and become "error".
	 */
	@ServiceMethod(method="weixin")
	public Object excute2(AbstractRestRequest restRequest) throws Exception{
		HttpServletRequest request = (HttpServletRequest)restRequest.getRestRequestContext().getRawRequestObject();
		
		if(request.getMethod().equalsIgnoreCase("get")){
			String echostr = request.getParameter("echostr");
			if(checkWeixinReques(request) && echostr != null){
				return new WxMsg(echostr);
			} else {
				return new WxMsg("error");
			}
		} else {
			if(checkWeixinReques(request)){
				try {
					WeixinRequestMsg msg = dealRequestMsg(request);
					if(msg!=null){
						return msg;
					} else {
						return new WxMsg("success");
					}
				} catch (Exception e) {
					log.error("处理POST请求出错，错误消息："+e.getMessage());
					return new WxMsg("error");
				}
			} else {
				log.error("非微信服务器请求");
				return new WxMsg("error");
			}
		}
	}
	
	/**
	 * Writes straight to the response and returns null so that no view is resolved. Exceptions
	 * during POST handling are logged and leave the body empty.
	 */
	@RequestMapping("/request")
	public String excute(HttpServletRequest request,HttpServletResponse response) throws Exception{
		log.info("【request】:start");
		if(request.getMethod().equalsIgnoreCase("get")){
			String echostr = request.getParameter("echostr");
			if(checkWeixinReques(request) && echostr != null){
				response.getWriter().print(echostr);
			} else {
				response.getWriter().print("error");
			}
		}else if(!checkWeixinReques(request)){
			log.error("非微信服务器请求");
			response.getWriter().print("error");
		}else{
			try {
				WeixinRequestMsg msg = dealRequestMsg(request);
				if(msg!=null){
					response.setContentType("text/html;charset=UTF-8");
					response.setCharacterEncoding("UTF-8");
					response.getWriter().write(msg.toString());
				} else {
					response.setContentType("text/html;charset=UTF-8");
					response.setCharacterEncoding("UTF-8");
					response.getWriter().write("success");
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error("处理POST请求出错，错误消息："+e.getMessage());
			}
		}
		log.info("【request】:end");
		return null;
	}

	//处理POST请求
	@SuppressWarnings("rawtypes")
	private WeixinRequestMsg dealRequestMsg(HttpServletRequest request) throws Exception{
		// The start time is taken before the body is read, so the handling time includes parsing.
		// Body lines are joined without line breaks into one XML string. The action log is saved
		// before dispatch, so a verified POST is recorded even if a handler later throws.
		long starttime = System.currentTimeMillis();
		BufferedReader reader = request.getReader();
		String line = null;
		StringBuilder xml = new StringBuilder();
		while((line = reader.readLine()) != null ){
			xml.append(line);
		}
		WeixinRequestMsg msg = new WeixinRequestMsg(xml.toString());

		//保存微信用户行为日志
		addWuserActionLogService.save(msg.toMsgModel());
		

		msg.setSysHandleStartTime(starttime);
		
		log.info("【request】:["+
				"event:"+msg.getEvent()+
				",eventKey:"+msg.getEventKey()+
				",fromUser:"+msg.getFromUser()+
				",content:"+msg.getContent()+
				",recognition:"+msg.getRecognition()+"]");
		// "subscribe" and "unsubscribe" must match exactly. SCAN matches case-insensitively and
		// only for a non-null event. Anything else, including a null event, goes to otherEvent.
		// After unsubscribe, msg is set to null, so the caller answers "success".
		if("subscribe".equals(msg.getEvent())){
			//关注事件（含扫描二维码关注）
			log.info(msg.getEventKey());
			if (!StringUtils.isEmpty(msg.getEventKey())) {
				msg = weixinService.subscribe(msg);
			} else {
				msg = weixinService.subscribe(msg);
			}
		} else if ("unsubscribe".equals(msg.getEvent())) {
			//取消关注
			weixinService.unsubscribe(msg);
			msg = null;
		} else if(msg.getEvent()!= null && "SCAN".equals(msg.getEvent().toUpperCase())){
			//已经关注的用户扫描二维码
			msg = weixinService.alreadySubscribe(msg);
		} else {
			//其他事件响应
			msg = weixinService.otherEvent(msg);
		}

		if(msg != null){
			log.info("【request】:" + msg.getContent());
		} else {
			log.info("【request】:response msg is null （不需要回复的情况）");
		}
		return msg;
	}
	
	//签名验证
	private static boolean checkWeixinReques(HttpServletRequest request){
		// Any missing parameter fails the check. Otherwise the token, timestamp and nonce are
		// sorted, concatenated and SHA-1 hashed, and the hex must equal signature exactly. For
		// example, token "t", timestamp "2" and nonce "1" sort to ["1","2","t"], which gives the
		// key "12t".
		String signature = request.getParameter("signature");
		String timestamp = request.getParameter("timestamp");
		String nonce = request.getParameter("nonce");
		if(signature == null || timestamp == null || nonce == null){
			return false;
		}
		String[] strSet =new String[]{PropertyConfigurer.getString("token", ""),timestamp,nonce};
		Arrays.sort(strSet);
		String key = "";
		for (String string : strSet) {
			key = key + string;
		}
		String pwd = sha1(key);
		if(pwd.equals(signature)){
			return true;
		}
		return false;
	}
	
	private static String sha1(String key){
		try {
			// The key is hashed from its bytes in the platform default charset. The digest is read
			// as a positive BigInteger so the hex output has no sign.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(key.toString().getBytes());
			//补齐前导零，保持40位十六进制
			return String.format("%040x", new BigInteger(1,md.digest()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}
}
