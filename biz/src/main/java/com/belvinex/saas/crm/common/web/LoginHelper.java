/*
 * Signs users in and out of the web session, storing the session user and writing DES-encrypted
 * cookies for later requests. It also checks where a request came from and which IP sent it. login
 * by id looks the user up and then runs login by user, which updates the login time, sets the
 * session attribute and adds the cookies. logout drops the session and the user-id cookie.
 * geetestVerify posts the submitted captcha fields to a configured endpoint and compares the reply
 * with an MD5 of one of those fields.
 */
package com.belvinex.saas.crm.common.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserLoginLogService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.util.DES;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.util.StreamUtils;

/**
 * 登录相关的公共处理
 */
@Component
public class LoginHelper {

	private Logger log = LoggerFactory.getLogger(LoginHelper.class);

	@Resource
	private IUserService userService;

	@Resource
	private IUserLoginLogService userLoginLogService;

	/**
	 * 根据用户编号登录（自动登录的cookie、演示账号）
	 * @return 用户存在时登录并返回true
	 */
	public boolean login(HttpSession session, HttpServletResponse response, String userId) {
		// A null or empty id, or an unknown user, returns false without touching the session or
		// the cookies.
		if (StringUtils.isEmpty(userId)) {
			return false;
		}
		BUser user = userService.getEntityById(userId);
		if (user == null) {
			return false;
		}
		login(session, response, user);
		return true;
	}

	/**
	 * 登录：记录登录时间，用户放入会话，记住手机号；选择了自动登录时记住用户编号
	 */
	public void login(HttpSession session, HttpServletResponse response, BUser user) {
		// Only the id and the new login time are set on the object passed to the update, not the
		// session user's other fields.
		BUser loginUser = new BUser();
		loginUser.setUserId(user.getUserId());
		loginUser.setLoginTime(new Date());
		userService.updateEntitySelective(loginUser);
		session.setAttribute("PC_CURRENT_USER", user);
		addCookie(response, "COOKIE_MOBILE", user.getMobile());
		addCookie(response, "COOKIE_MOBILE_CODE", user.getCode());
		// The flag must be a Boolean TRUE placed in the session earlier. A missing attribute or
		// any other value skips the user-id cookie.
		if (Boolean.TRUE.equals(session.getAttribute("SESSION_AUTO_LOGIN"))) {
			addCookie(response, "COOKIE_USERID", user.getUserId());
		}
	}

	/**
	 * cookie的值与CookieUtil.getCookie读取的格式一致：URL编码后DES加密
	 */
	private void addCookie(HttpServletResponse response, String name, String value) {
		// A null or empty value adds no cookie, so a user without a mobile number gets no mobile
		// cookie.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		try {
			// URL-encoding runs before DES, so a reader must decrypt first and then decode.
			Cookie cookie = new Cookie(name, DES.encryptDES(URLEncoder.encode(value, "UTF-8")));
			// The configured number of days is multiplied by 86400 seconds, so the default of 7
			// gives 604800.
			cookie.setMaxAge(86400 * PropertyConfigurer.getInteger("Cookie_Age", 7));
			cookie.setPath("/");
			response.addCookie(cookie);
		} catch (Exception e) {
			// An encryption failure is only logged, so login still completes without that cookie.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 记录登录日志
	 */
	public void addLoginLog(BUser user, HttpServletRequest request) {
		userLoginLogService.addLoginLog(user, getRemoteHost(request));
	}

	/**
	 * 请求来源页面
	 */
	public String getReferer(HttpServletRequest request) {
		return request.getHeader("Referer");
	}

	/**
	 * 来源页面的路径是否为给定的路径
	 */
	public boolean isReferer(HttpServletRequest request, String source) {
		return isReferer(request, new String[] { source });
	}

	public boolean isReferer(HttpServletRequest request, String[] sources) {
		String referer = getReferer(request);
		if (StringUtils.isEmpty(referer)) {
			return false;
		}
		String path;
		try {
			// Only the path is compared, so a referer with path /login and a query matches source
			// "/login", while "/login/" does not. A referer that URI.create rejects yields false.
			path = URI.create(referer).getPath();
		} catch (IllegalArgumentException e) {
			return false;
		}
		// A referer with no path, only scheme and host, is treated as the root path.
		if (StringUtils.isEmpty(path)) {
			path = "/";
		}
		for (String source : sources) {
			if (source.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 访问者的IP，经过代理时取X-Forwarded-For的第一个
	 */
	public String getRemoteHost(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		// Only a non-blank header other than "unknown" is used, and its first comma-separated
		// entry, trimmed, is taken as the client.
		if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
			return ip.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * 极验图片验证：把页面提交的 geetest_challenge, geetest_validate, geetest_seccode 交给极验服务校验，
	 * 校验通过时服务返回 seccode 的MD5
	 */
	public boolean geetestVerify(HttpServletRequest request, HttpServletResponse response) {
		String challenge = request.getParameter("geetest_challenge");
		String validate = request.getParameter("geetest_validate");
		String seccode = request.getParameter("geetest_seccode");
		// If any of the three fields is missing, the check fails without a network call.
		if (StringUtils.isEmpty(challenge) || StringUtils.isEmpty(validate) || StringUtils.isEmpty(seccode)) {
			return false;
		}
		try {
			String body = "challenge=" + URLEncoder.encode(challenge, "UTF-8") + "&validate=" + URLEncoder.encode(validate, "UTF-8")
					+ "&seccode=" + URLEncoder.encode(seccode, "UTF-8");
			// The endpoint base comes from configuration. The request is a form POST with 5-second
			// connect and read timeouts.
			URL url = new URL(PropertyConfigurer.getString("geetest_api_url", "http://api.geetest.com") + "/validate.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			String answer;
			try (InputStream in = conn.getInputStream()) {
				answer = StreamUtils.copyToString(in, StandardCharsets.UTF_8).trim();
			}
			// The check passes only when the reply equals the lowercase hex MD5 of the submitted
			// seccode.
			return DigestUtils.md5DigestAsHex(seccode.getBytes(StandardCharsets.UTF_8)).equals(answer);
		} catch (Exception e) {
			// Network errors, timeouts and unreadable responses all count as a failed check.
			log.error("极验校验失败：" + e.getMessage());
			return false;
		}
	}

	/**
	 * 手机页面的极验图片验证，校验方式同 geetestVerify
	 */
	public boolean geetestMobileVerify(HttpServletRequest request, HttpServletResponse response) {
		return geetestVerify(request, response);
	}

	/**
	 * 退出：清除会话和自动登录的cookie
	 */
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		// getSession(false) avoids creating a session only to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		// This uses the same name and path "/" as the login cookie, so the browser replaces it
		// and, with age 0, deletes it. The mobile cookies stay.
		Cookie cookie = new Cookie("COOKIE_USERID", null);
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
}
