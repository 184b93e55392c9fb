/*
 * Base class for admin controllers that gives subclasses per-request access to the request,
 * response and session and a model captured before each handler. It also reads the logged-in admin
 * from the session and builds pagination from request parameters.
 */
package com.belvinex.saas.crm.common.web;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.AdminUser;

/**
 * 后台管理控制器的基类
 */
public class BaseController {

	/**
	 * getClass() resolves to the concrete subclass, so log lines carry the controller's own name.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());

	/** 当前请求、响应和会话（Spring 注入的代理，每个请求各自的对象） */
	@Resource
	protected HttpServletRequest request;

	@Resource
	protected HttpServletResponse response;

	@Resource
	protected HttpSession session;

	protected Model model;

	protected Pagination page;

	/**
	 * 每个请求先取得页面的 model；声明了 response，导出 Excel 的 void 方法由自己写响应
	 */
	@ModelAttribute
	public void initModel(Model model, HttpServletResponse response) {
		// Because this runs as a @ModelAttribute method before every handler, handlers in
		// subclasses can use the model field without declaring a Model parameter.
		this.model = model;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * 当前登录的后台用户
	 */
	protected AdminUser getCurrentUser() {
		// Returns null when nobody has logged in, since the session then has no ADMIN_USER
		// attribute; tests log in by setting that same attribute name.
		return (AdminUser) session.getAttribute("ADMIN_USER");
	}

	/**
	 * 分页参数 pageNo, pageSize，没有时取第 1 页、每页 20 条
	 */
	protected Pagination getPage(HttpServletRequest request) {
		// NumberUtils.toLong falls back to the default when a parameter is missing or not a
		// number, e.g. pageNo=abc gives page 1 and no pageSize gives 20.
		return new Pagination(NumberUtils.toLong(request.getParameter("pageNo"), 1),
				NumberUtils.toLong(request.getParameter("pageSize"), 20));
	}
}
