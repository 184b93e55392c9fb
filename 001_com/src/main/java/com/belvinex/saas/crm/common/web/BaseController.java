/*
 * Base class for the WeChat-site controllers. It reads the logged-in WeChat user and team user
 * from the session of the current request, builds Pagination from request parameters with
 * defaults, and registers a strict yyyy-MM-dd date editor for every binding.
 */
package com.belvinex.saas.crm.common.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 微信公众号站点控制器的基类
 */
public class BaseController {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Uses the request bound to the current thread, so it works only while a request is being
	 * handled. getSession() creates a session when none exists.
	 */
	protected HttpSession getSession() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
	}

	/**
	 * 当前微信用户绑定的团队用户
	 */
	protected BUser getCurrentUser() {
		// Returns null when the attribute is unset. Login code and tests must store the user under
		// this exact key.
		return (BUser) getSession().getAttribute("xinhuoCurrentSAASUser");
	}

	/**
	 * 当前的微信用户
	 */
	protected WUser getWeixinCurrentUser() {
		return (WUser) getSession().getAttribute("xinhuoCurrentWUser");
	}

	/**
	 * 分页参数 pageNo, pageSize，没有时取默认值
	 */
	protected Pagination getPage(HttpServletRequest request, long pageNo, long pageSize) {
		// NumberUtils.toLong falls back to the default when a parameter is missing or not a
		// number, so pageNo=abc becomes page 1 through the overload below.
		return new Pagination(NumberUtils.toLong(request.getParameter("pageNo"), pageNo),
				NumberUtils.toLong(request.getParameter("pageSize"), pageSize));
	}

	protected Pagination getPage(HttpServletRequest request) {
		return getPage(request, 1L, 20L);
	}

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// A new format is built for each binder because SimpleDateFormat holds mutable state.
		// Non-lenient parsing rejects an impossible day such as 40 instead of rolling it into the
		// next month.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
		// The true flag makes an empty string bind to null instead of failing.
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
	}
}
