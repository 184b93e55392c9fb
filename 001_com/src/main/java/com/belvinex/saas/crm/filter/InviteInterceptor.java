/*
 * Spring MVC interceptor that lets a request through only when the session already holds a WUser
 * under "xinhuoCurrentWUser". Otherwise it sends the browser to the WeChat OAuth authorize
 * endpoint. The redirect_uri of that call points back to /login and carries the original path.
 */
package com.belvinex.saas.crm.filter;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.saas.crm.service.WeixinService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class InviteInterceptor extends HandlerInterceptorAdapter{

	private Logger log = LoggerFactory.getLogger(InviteInterceptor.class);
	
	@Resource
	private WeixinService weixinService;
	
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		String requestUri = request.getRequestURI();
		String queryString = request.getQueryString();
		String contextPath = request.getContextPath();
		String url = requestUri.substring(contextPath.length());
		// Example: URI "/app/invite/join", context "/app" and query "id=5" give url "/invite/join"
		// and path "/invite/join?id=5" before encoding.
		String path = url + "?" + queryString;
		try {
			// Encoding turns the whole path, including its own "?" and "&", into a single value
			// for the path parameter. It is encoded once more inside redirect_uri below.
			path = URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		log.debug("requestUri:" + requestUri);
		log.debug("url:" + url);
		log.debug("path" + path);
		// This is the same session key that WUserInterceptor checks.
		WUser wuser = (WUser) request.getSession().getAttribute("xinhuoCurrentWUser");
		if (wuser == null) {
			// Not logged in yet: go through WeChat OAuth and come back to the original path
			String redirectUrl = PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/oauth2/authorize?appid="+ PropertyConfigurer.getString("appId", "") +"&redirect_uri="
					+ URLEncoder.encode(PropertyConfigurer.getString("weixin_host", "") + "/login?path=" + path, "UTF-8") + "&response_type=code&scope=snsapi_base&state=128#wechat_redirect";
			log.info("url:" + url);
			log.info("path" + path);
			log.info("redirectUrl:" + redirectUrl);
			// Returning false after the redirect stops the handler chain, so the controller never
			// runs for this request.
			response.sendRedirect(redirectUrl);
			return false;
		}
		return true;
	}
}
