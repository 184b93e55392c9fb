/*
 * Spring MVC interceptor that lets a request reach its handler only when a BUser is in the session
 * attribute PC_CURRENT_USER. If no user is present, it first tries to restore the login from the
 * COOKIE_USERID cookie through LoginHelper.login, then reads the session again. If there is still
 * no user, an Ajax request gets the plain text LOGIN_TIMEOUT, any other request is redirected to
 * /login, and the handler is skipped.
 */
package com.belvinex.saas.crm.filter;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserProgramService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.saas.crm.common.util.CookieUtil;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.io.PrintWriter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class LoginInterceptor extends HandlerInterceptorAdapter {

	private Logger log = LoggerFactory.getLogger(LoginInterceptor.class);
	@Resource
	private IUserService userService;
	@Resource
	private IUserProgramService userProgramService;
	@Resource
	private LoginHelper loginHelper;
	
    /**
     * 在请求执行之前处理
     */
    @Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handle) throws Exception {
    	this.log.debug("==============登录拦截器，preHandle方法================");
		String requestUri = request.getRequestURI();
		String contextPath = request.getContextPath();
		// Strips the context path for logging; for example, "/app/customer/list" with context
		// "/app" gives "/customer/list".
		String url = requestUri.substring(contextPath.length());
		this.log.debug("requestUri:" + requestUri);
		this.log.debug("contextPath:" + contextPath);
		this.log.debug("url:" + url);

		//登录验证拦截
		BUser user = (BUser)request.getSession().getAttribute("PC_CURRENT_USER");
		//根据cookie中的信息进行登录
		if (user == null || "".equals(user.toString())) {
			String userId = CookieUtil.getCookie(request, "COOKIE_USERID");
			if (!StringUtils.isEmpty(userId)) {
				this.loginHelper.login(request.getSession(), response, userId);
				// The session is read again because login is expected to store the user there; if
				// it does not, the next check still treats the request as anonymous.
				user = (BUser)request.getSession().getAttribute("PC_CURRENT_USER");
			}
		}
		// 没有登录跳转到登录页面
		if (user == null || "".equals(user.toString())) {
			String xRequested = request.getHeader("X-Requested-With");
			// Only this header value marks an Ajax call; any other value, or no header at all,
			// gets the redirect.
			boolean isAjax = "XMLHttpRequest".equals(xRequested);// 是否ajax请求 

			if (isAjax) {// ajax请求直接返回LOGIN_TIMEOUT，由前端做超时处理
			    this.log.debug("Interceptor: 未登录或者登录超时，前端Ajax请求。");
			    PrintWriter out = response.getWriter();
				out.print("LOGIN_TIMEOUT");
				out.flush();
				out.close();
			} else {
			    this.log.info("Interceptor: 未登录或者登录超时，直接跳转到登录页面。");
			    response.sendRedirect("/login");
			}
			// Returning false stops the chain after the timeout text or the redirect.
			return false;
		}
		
		return true;
    }
}
