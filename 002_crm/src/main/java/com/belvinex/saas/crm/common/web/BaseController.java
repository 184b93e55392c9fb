/*
 * Gives subclass controllers shared helpers: the current request from Spring's thread-bound
 * RequestContextHolder, the logged-in user from the session, paging values, the client IP and a
 * flat parameter map. getRequest only works on a thread that is handling a request, so
 * getCurrentUser and getParamMap share that limit.
 */
package com.belvinex.saas.crm.common.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IWeixinUserService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * PC站点及手机页面控制器的基类
 */
public class BaseController {

	protected Logger log = LoggerFactory.getLogger(getClass());

	@Resource
	protected IWeixinUserService weixinUserService;

	protected HttpServletRequest getRequest() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	/**
	 * 当前登录的用户
	 */
	protected BUser getCurrentUser() {
		// Returns null when nothing is stored under PC_CURRENT_USER; getSession() creates a
		// session if none exists.
		return (BUser) getRequest().getSession().getAttribute("PC_CURRENT_USER");
	}

	/**
	 * 分页参数 pageNo, pageSize，没有时取默认值
	 */
	protected Pagination getPage(HttpServletRequest request, int pageNo, int pageSize) {
		// NumberUtils.toLong falls back to the default for a missing or non-numeric value, so with
		// getPage(request) pageNo=abc gives 1; there is no range check, so 0 and negative values
		// pass through.
		return new Pagination(NumberUtils.toLong(request.getParameter("pageNo"), pageNo),
				NumberUtils.toLong(request.getParameter("pageSize"), pageSize));
	}

	protected Pagination getPage(HttpServletRequest request) {
		return getPage(request, 1, 20);
	}

	/**
	 * 访问者的IP，经过代理时取X-Forwarded-For的第一个
	 */
	protected String getIpAddr(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		// A blank value or unknown falls back to the socket address; otherwise a list such as "a,
		// b" yields "a", the first entry.
		if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
			return ip.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * 请求的全部参数（每个参数取第一个值）
	 */
	protected Map<String, String> getParamMap() {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String[]> entry : getRequest().getParameterMap().entrySet()) {
			// A parameter with an empty values array maps to an empty string.
			params.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : "");
		}
		return params;
	}
}
