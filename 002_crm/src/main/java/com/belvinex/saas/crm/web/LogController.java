/*
 * Records page visits: /log/save binds the request parameters to a LogVisit, replaces several of
 * its fields with data the server reads itself, and stores it through ILogVisitService. The
 * @InitBinder method runs before binding in this controller, so Date parameters must match
 * yyyy-MM-dd HH:mm:ss. /log/test only redirects to the root.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.pojo.LogVisit;
import com.belvinex.biz.crm.service.ILogVisitService;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/log")
public class LogController extends BaseController{

	@Resource
	private LoginHelper loginHelper;
	@Resource
	private ILogVisitService  logVisitService;
	
	
	@RequestMapping("/save")
	@ResponseBody
	public void saveLogVisit(HttpSession session,HttpServletRequest request,LogVisit logVisit){
		
		// These are set after binding, so the IP, session id, whole Cookie header and User-Agent
		// taken from the request replace any same-named parameters the client sent.
		logVisit.setIp(loginHelper.getRemoteHost(request));
		logVisit.setSessionid(session.getId());
		logVisit.setUserCookie(request.getHeader("Cookie"));
		logVisit.setUserAgent(request.getHeader("User-Agent"));
		try {
			// The keywords are percent-decoded as UTF-8, so "a+b%20c" becomes "a b c"; empty or
			// null keywords leave decodeKeywords unset.
			if(StringUtils.isNotEmpty(logVisit.getRefferKeywords()))
				logVisit.setDecodeKeywords(URLDecoder.decode(logVisit.getRefferKeywords(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); 
		}
		// times sent by the client are replaced with the server time
		if(logVisit.getTimeIn() != null)
			logVisit.setTimeIn(new Date());
		// The client value only decides whether the field is filled: any bound value becomes the
		// current server time, and an absent one stays null.
		if(logVisit.getTimeOut() != null)
			logVisit.setTimeOut(new Date());
		// The method returns void, so the response carries no body.
		logVisitService.addEntity(logVisit);
	}
	
	@RequestMapping("/test")
	public String test(){
		return "redirect:/";
	}
	
	@InitBinder
	public void initBinder(WebDataBinder binder){
		// A new format is built on each binder call, so no SimpleDateFormat instance is shared
		// between requests.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Strict parsing rejects out-of-range fields, so a month of 13 fails binding instead of
		// rolling into the next year.
		dateFormat.setLenient(false);		
		// The true flag lets an empty date parameter bind as null rather than fail.
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));		
	}
	
	
}
