/*
 * Builds, clears and reads cookies whose values are URL-encoded and then DES-encrypted on write,
 * and decrypted and then URL-decoded on read. The two Cookie factories use path "/" and a lifetime
 * counted in days from Cookie_Age (default 7), unless an explicit seconds value is given. The
 * request-aware factory sets the Cookie_Domain domain only when the server name contains it. The
 * response overloads just add the built cookie to the response. getCookie reverses the write
 * encoding, while getClearCookie returns the stored value as is.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.util.DES;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * cookie工具类
 */
public class CookieUtil {

    /**
     * 保存cookie
     * @param cookieName 网关token
     * @param cookieValue 网关TOKEN值
     * @return
     */
    public static Cookie saveCookie(String cookieName, String cookieValue){

        try {
			// Encoding happens before encryption, so readers must decrypt first and URL-decode
			// second, as getCookie does.
			cookieValue = URLEncoder.encode(cookieValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        try {
			cookieValue = DES.encryptDES(cookieValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

        Cookie cookie = new Cookie(cookieName, cookieValue);

        /* maxAge 单位为秒 */
        cookie.setMaxAge(86400 * (PropertyConfigurer.getInteger("Cookie_Age", 7)));
        /* doMain 作用域为一级域名下 */
        cookie.setDomain(PropertyConfigurer.getString("Cookie_Domain"));
        /* path 根目录下 */
        cookie.setPath("/");
        return cookie;
    }

    /**
     * 保存cookie
     * @param cookieName 网关token
     * @param cookieValue 网关TOKEN值
     * @return
     */
    public static Cookie saveCookie(String cookieName, String cookieValue, HttpServletRequest request, Integer time){
        try {
            cookieValue = URLEncoder.encode(cookieValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        try {
            cookieValue = DES.encryptDES(cookieValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cookie cookie = new Cookie(cookieName, cookieValue);

        /* maxAge 单位为秒 */
        if (time != null) {
            // time is used directly as seconds, so 3600 keeps the cookie for one hour.
            cookie.setMaxAge(time);
        } else {
            // 86400 is seconds per day, so the default of 7 days gives 86400 * 7 = 604800 seconds.
            cookie.setMaxAge(86400 * (PropertyConfigurer.getInteger("Cookie_Age", 7)));
        }

        // 判断是否有域名，如果是IP地址不设置cookie存入，否则设置在一级域名下面(为了设置统一域名下的登陆消息)
        if (request.getServerName().contains(PropertyConfigurer.getString("Cookie_Domain"))) {
            /* doMain 作用域为一级域名下 */
            cookie.setDomain(PropertyConfigurer.getString("Cookie_Domain"));
        }
        /* path 根目录下 */
        cookie.setPath("/");
        return cookie;
    }

    /**
     * 保存cookie到响应中
     */
    public static void saveCookie(HttpServletResponse response, String cookieName, String cookieValue){
        response.addCookie(saveCookie(cookieName, cookieValue));
    }

    /**
     * 从响应中清除cookie
     */
    public static void removeCookie(HttpServletResponse response, String cookieName){
        response.addCookie(removeCookie(cookieName));
    }

    /**
     * 清除cookie
     * @param cookieName 网关TOKEN值
     * @return
     */
    public static Cookie removeCookie(String cookieName){

        // A max age of 0 tells the browser to delete the cookie. The domain and path mirror those
        // of saveCookie because the browser only replaces a cookie whose name, domain and path all
        // match.
        Cookie cookie = new Cookie(cookieName, null);
        /* maxAge 单位为秒 */
        cookie.setMaxAge(0);
        /* doMain 作用域为一级域名下 */
		cookie.setDomain(PropertyConfigurer.getString("Cookie_Domain"));
        /* path 根目录下 */
        cookie.setPath("/");
        return cookie;
    }
    /**
     *
     *@Description:获取cookie名称的值
     *@param request
     *@param key
     *@return
     */
    public static String getCookie(HttpServletRequest request,String key){
    	// Starting from "" means a missing cookie yields an empty string, while getClearCookie
    	// returns null in that case.
    	String returnStr = "";
        Cookie[] cookies = request.getCookies();
		if (cookies != null) {
        // The loop does not stop at a match, so when several cookies share the name, the last one
        // decides the result.
        for (Cookie cookie : cookies)
        {
    	    if (key.equals(cookie.getName())){
    	    	try {
					returnStr = DES.decryptDES(cookie.getValue());
					returnStr = URLDecoder.decode(returnStr, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
					// Any decryption or decoding failure gives "" rather than a partial value.
					return "";
				}
    	    }  
        }
        }
		return returnStr;
    }

    /**
     *
     *@Description:获取cookie名称的值
     *@param request
     *@param key
     *@return
     */
    public static String getClearCookie(HttpServletRequest request,String key){
        Cookie[] cookies = request.getCookies();
		if (cookies != null) {
	        for (Cookie cookie : cookies)
	        {
	    	    if (key.equals(cookie.getName())){
	    	    	// The first cookie with this name wins, and its value is returned without
	    	    	// decryption, still in the form saveCookie wrote.
	    	    	return cookie.getValue();
	    	    }
	        }
        }
		return null;
    }

}
