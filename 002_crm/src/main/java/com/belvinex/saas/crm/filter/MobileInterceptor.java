/*
 * Spring MVC interceptor that sends every request CheckMobileUtil.check flags as mobile to the
 * same path under "/h5", keeping the query string. All other requests pass through unchanged.
 */
package com.belvinex.saas.crm.filter;

import com.belvinex.saas.crm.common.util.CheckMobileUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class MobileInterceptor extends HandlerInterceptorAdapter {
	private Logger log = LoggerFactory.getLogger(MobileInterceptor.class);

	/**
	 * 在请求执行之前处理
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handle) throws Exception {
		this.log.debug("==============移动端登录拦截器，判断请求是否来自移动端================");
		String requestUri = request.getRequestURI();
		String contextPath = request.getContextPath();
		String url = requestUri.substring(contextPath.length());
		this.log.debug("url:" + url);
		
		if (CheckMobileUtil.check(request)) {
			String query = request.getQueryString();
			// For example, "/customer?id=5" becomes "/h5/customer?id=5". The redirect target does
			// not include the context path.
			response.sendRedirect("/h5" + url + (query == null ? "" : "?" + query));
			return false;
		} else {
			return true;
		}
	}
}
