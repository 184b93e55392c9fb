/*
 * Gates requests on a WeChat user in the session, in two stages. With no WUser under
 * "xinhuoCurrentWUser" it redirects to the WeChat OAuth authorize URL. If the WUser is not marked
 * subscribed, it asks WeixinService.updateWUserInfo for fresh data by openId. If the user is still
 * unsubscribed, it redirects to /promptAttention with the original path. Only a user who is
 * present and subscribed reaches the controller.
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
public class WUserInterceptor extends HandlerInterceptorAdapter{

	private Logger log = LoggerFactory.getLogger(WUserInterceptor.class);
	
	@Resource
	private WeixinService weixinService;
	
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		String requestUri = request.getRequestURI();
		String queryString = request.getQueryString();
		String contextPath = request.getContextPath();
		String url = requestUri.substring(contextPath.length());
		// Example: URI "/app/order/list" with context "/app" and query "page=2" gives
		// "/order/list?page=2".
		String path = url + "?" + queryString;
		try {
			// The path is encoded so that it travels as one query-parameter value in either
			// redirect below.
			path = URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		log.debug("requestUri:" + requestUri);
		log.debug("url:" + url);
		log.debug("path" + path);
		WUser wuser = (WUser) request.getSession().getAttribute("xinhuoCurrentWUser");
		if (wuser == null) {
			// The inner encode wraps the /login URL, which already holds the encoded path, so the
			// path ends up encoded twice in redirect_uri.
			String redirectUrl = PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/oauth2/authorize?appid="+ PropertyConfigurer.getString("appId", "") +"&redirect_uri="
					+ URLEncoder.encode(PropertyConfigurer.getString("weixin_host", "") + "/login?path=" + path, "UTF-8") + "&response_type=code&scope=snsapi_base&state=128#wechat_redirect";
			log.info("url:" + url);
			log.info("path" + path);
			log.info("redirectUrl:" + redirectUrl);
			response.sendRedirect(redirectUrl);
			return false;
		}
		else{
			if(!wuser.getIsSubscribe()){
				// Refresh the user info in case the user has subscribed since the session was created
				log.info("重新获取最新的用户信息：" + wuser.getOpenId());
				// The refreshed WUser is used only for the check below. This method does not put
				// it back into the session.
				wuser = weixinService.updateWUserInfo(wuser.getOpenId());
				if(!wuser.getIsSubscribe()){
					// Here the path is encoded only once, because it goes straight into this app's
					// own URL.
					String promptAttentionUrl = PropertyConfigurer.getString("weixin_host", "") + "/promptAttention?path=" + path;
					log.info("url:" + url);
					log.info("path" + path);
					log.info("promptAttentionUrl:" + promptAttentionUrl);
					response.sendRedirect(promptAttentionUrl);
					return false;
				}
			}
		}
		// The request reaches this point only with a session WUser that is subscribed, either as
		// stored or after the refresh.
		return true;
	}
}
