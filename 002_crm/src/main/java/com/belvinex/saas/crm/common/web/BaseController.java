package com.belvinex.saas.crm.common.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IWeixinUserService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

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
		return (BUser) getRequest().getSession().getAttribute("PC_CURRENT_USER");
	}

	/**
	 * 分页参数 pageNo, pageSize，没有时取默认值
	 */
	protected Pagination getPage(HttpServletRequest request, int pageNo, int pageSize) {
		return new Pagination(NumberUtils.toLong(request.getParameter("pageNo"), pageNo),
				NumberUtils.toLong(request.getParameter("pageSize"), pageSize));
	}

	protected Pagination getPage(HttpServletRequest request) {
		return getPage(request, 1, 20);
	}
}
