package com.belvinex.saas.crm.common.web;

import com.belvinex.biz.crm.pojo.BUser;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * PC站点及手机页面控制器的基类
 */
public class BaseController {

	protected Logger log = LoggerFactory.getLogger(getClass());

	protected HttpServletRequest getRequest() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	/**
	 * 当前登录的用户
	 */
	protected BUser getCurrentUser() {
		return (BUser) getRequest().getSession().getAttribute("PC_CURRENT_USER");
	}
}
