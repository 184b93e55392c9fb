package com.belvinex.saas.crm.common.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * 登录相关的公共处理
 */
@Component
public class LoginHelper {

	/**
	 * 请求来源页面
	 */
	public String getReferer(HttpServletRequest request) {
		return request.getHeader("Referer");
	}

	/**
	 * 退出：清除会话和自动登录的cookie
	 */
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		Cookie cookie = new Cookie("COOKIE_USERID", null);
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
}
