/*
 * Lets a request through only when the session holds a BUser under "xinhuoCurrentSAASUser".
 * Otherwise it forwards to /notbind with a "msg" request attribute chosen from the request path,
 * and stops the chain.
 */
package com.belvinex.saas.crm.filter;

import com.belvinex.biz.crm.pojo.BUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class UserInterceptor extends HandlerInterceptorAdapter{

	private Logger log = LoggerFactory.getLogger(UserInterceptor.class);

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		String requestUri = request.getRequestURI();
		String contextPath = request.getContextPath();
		// The context path is stripped off. For example, "/app/report/list" with context "/app"
		// gives "/report/list".
		String url = requestUri.substring(contextPath.length());
		log.debug("requestUri:" + requestUri);
		log.debug("contextPath:" + contextPath);
		log.debug("url:" + url);
		
		BUser buser = (BUser)request.getSession().getAttribute("xinhuoCurrentSAASUser");
		if(buser == null){
			log.debug("Interceptor：跳转到error页面！");
			String msg = "你未绑定微信，请先绑定微信。";
			// These are substring tests tried in order, and the first match wins. The /staff/list
			// branch sets the same text as the default, so any unmatched path gets that message
			// too.
			if(url.contains("/report/list")){
				msg = "你未绑定微信，管理员用户绑定后可查看报表内容。";
			}else if(url.contains("/staff/list")){
				msg = "你未绑定微信，请先绑定微信。";
			}else if(url.contains("/staff/subordinate")){
				msg = "你未绑定微信，绑定后可设置你要查看的成员。";
			}else if(url.contains("/push/setting")){
				msg = "你未绑定微信，绑定后可设置推送的内容。";
			}
			request.setAttribute("msg", msg);
			// A server-side forward keeps the browser URL unchanged and lets the "msg" attribute
			// reach the /notbind view.
			request.getRequestDispatcher("/notbind").forward(request, response);
			return false;
		}
		
		return true;
	}
	
	  
}
