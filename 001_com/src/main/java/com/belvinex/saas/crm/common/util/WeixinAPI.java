/*
 * Wraps the WeChat HTTP API for two kinds of calls. Static methods take an OAuth code from a web
 * login and exchange it at sns/oauth2/access_token; getWuserInfo chains that exchange, a token
 * refresh and a userinfo request to build a WActionUser. Instance methods read the access token
 * from the injected CacheManager and use it to list user groups, move a user to a group, set a
 * remark, or stream a media file. Endpoints use the public API hosts unless weixin_api_url or
 * weixin_file_api_url is configured, and failures are logged or yield null rather than
 * propagating.
 */
package com.belvinex.saas.crm.common.util;

import com.alibaba.fastjson.JSON;
import com.appleframework.cache.core.CacheManager;
import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.WActionUser;
import com.belvinex.biz.crm.util.HttpUtils;
import com.belvinex.biz.crm.util.HttpsUtils;
import com.belvinex.biz.crm.util.JsonHelper;
import com.belvinex.saas.crm.common.weixin.Auth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class WeixinAPI {
	
	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	
	@Resource
	private CacheManager cacheManager;
	
	/**
	 * Returns whatever the cache holds under WEIXIN_ACCESS_TOKEN; every instance method below
	 * appends this value to its request URL.
	 */
	public String getAccessToken() {
		return cacheManager.get("WEIXIN_ACCESS_TOKEN", String.class);
	}
	
	public String getJsApiTicket() {
		return cacheManager.get("JS_API_TICKET", String.class);
	}
	
    /**
     * Exchanges the code for the user's openid using appId and appsecret from configuration;
     * returns null for an empty code or an empty response.
     */
    public static String getOpenidByOAuthCode(String code) {
    	if (!StringUtils.isEmpty(code)) {
            String url_getOpenId = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid=")
                    .append(PropertyConfigurer.getString("appId", "")).append("&secret=").append(PropertyConfigurer.getString("appsecret", ""))
                    .append("&code=").append(code).append("&grant_type=authorization_code").toString();
            String result = HttpUtils.getJsonConnect(url_getOpenId);
            if (!StringUtils.isEmpty(result)) {
                return JsonHelper.getValue("openid", result);
            }
        }
        return null;
    }
    
    /**
     * Same exchange as getOpenidByOAuthCode, but returns the whole JSON response so refreshToken
     * can take refresh_token from it.
     */
    private static String getAccessTokenAndOpenId(String code) {
    	if (!StringUtils.isEmpty(code)) {
        	String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid=")
            	.append(PropertyConfigurer.getString("appId", "")).append("&secret=").append(PropertyConfigurer.getString("appsecret", ""))
        		.append("&code=").append(code).append("&grant_type=authorization_code").toString();
	        String result = HttpUtils.getJsonConnect(url);
	        if (!StringUtils.isEmpty(result)) {
	        	return result;
	        }
    	}
    	return null;
    }
    
    /**
     * Runs the code exchange first, then calls sns/oauth2/refresh_token with the refresh_token
     * from that response, and returns the raw refresh result for getWuserInfo.
     */
    private static String refreshToken(String code) {
    	if (!StringUtils.isEmpty(code)) {
    		String json = getAccessTokenAndOpenId(code);
	        String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/sns/oauth2/refresh_token?appid=")
	                .append(PropertyConfigurer.getString("appId", "")).append("&grant_type=refresh_token&refresh_token=")
	                .append(JsonHelper.getValue("refresh_token", json)).toString();
	        String result = HttpUtils.getJsonConnect(url);
	        if (!StringUtils.isEmpty(result)) {
	        	return result;
	        }
    	}
    	return null;
    }
    
    /**
     * The code goes through refreshToken, and that response's access_token and openid drive the
     * sns/userinfo request with lang=zh_CN. The new user gets a fresh upper-case UUID as id,
     * subscribe false and the current time; null is returned when the code or the userinfo
     * response is empty.
     */
    public static WActionUser getWuserInfo(String code) {
    	if (!StringUtils.isEmpty(code)) {
    		String json = refreshToken(code);
	        String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/sns/userinfo?access_token=").
	                        append(JsonHelper.getValue("access_token", json)).append("&openid=")
	                        .append(JsonHelper.getValue("openid", json)).append("&lang=zh_CN").toString();
	        String result = HttpUtils.getJsonConnect(url);
	        WActionUser actionUser = new WActionUser();
	        if (!StringUtils.isEmpty(result)) {
	            actionUser.setActionUserId(UUID.randomUUID().toString().toUpperCase());
	            actionUser.setOpenId(JsonHelper.getValue("openid", result));
	            actionUser.setNickName(JsonHelper.getValue("nickname", result));
	            actionUser.setHeadImage(JsonHelper.getValue("headimgurl", result));
	            actionUser.setIsSubscribe(false);
	            actionUser.setCreateTime(new Date());
	            return actionUser;
	            
	        }
    	}
        return null;
    }
    
	/**
	 * The response is turned into a map by Auth.parserToMap; any exception is logged and null is
	 * returned.
	 */
	public Map<String, String> getGroup() {
        String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/groups/get?access_token=")
        				.append(getAccessToken()).toString();
		try {
	        String result = HttpsUtils.getMethod(url);
	        return Auth.parserToMap(result);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}
	
	public void updateWUserGroup(String openid, String toGroupId) {
        String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/groups/members/update?access_token=")
				.append(getAccessToken()).toString();
		// The body is made by text substitution into a template with single-quoted keys; toGroupId
		// goes in unquoted, so it is expected to be numeric, while openid is inserted as given.
		String json = "{'openid':'R_openid','to_groupid':R_groupid}";
		json = json.replace("R_openid", openid);
		json = json.replace("R_groupid", toGroupId);
		try {
	        String result = HttpsUtils.postMethod(url, json);
	        if (!StringUtils.isEmpty(result)) {
	        	String errcode = JsonHelper.getValue("errcode", result);
	        	// Any errcode other than the string "0" is only logged; neither this nor an
	        	// exception below reaches the caller.
	        	if (!"0".equals(errcode)) {
	        		log.error(result);
	        	}
	        }
		} catch (Exception e) {
			log.error(e.getMessage());
		}

	}
	
	public void updateWUserRemark(String openid, String remark) {
        String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/user/info/updateremark?access_token=")
				.append(getAccessToken()).toString();
		String json = "{'openid':'R_openid','remark':R_remark}";
		json = json.replace("R_openid", openid);
		// Unlike the group id, the remark is serialized by fastjson, so it enters the body as a
		// quoted, escaped JSON string.
		json = json.replace("R_remark", JSON.toJSONString(remark));
		try {
	        String result = HttpsUtils.postMethod(url, json);
	        if (!StringUtils.isEmpty(result)) {
	        	String errcode = JsonHelper.getValue("errcode", result);
	        	if (!"0".equals(errcode)) {
	        		log.error(result);
	        	}
	        }
		} catch (Exception e) {
			log.error(e.getMessage());
		}

	}

    
    /**
     * Downloads media by id with the cached access token and returns the connection's input
     * stream, which the caller must read and close. A URL or I/O failure prints the stack trace
     * and returns null.
     */
    public InputStream getInputStream(String mediaId){
    	log.info("mediaId:"+mediaId);
		String url = new StringBuilder(PropertyConfigurer.getString("weixin_file_api_url", "http://file.api.weixin.qq.com") + "/cgi-bin/media/get?access_token=")
				.append(this.getAccessToken()).append("&media_id=").append(mediaId).toString();
		log.info("下载微信语音url:"+url);
		InputStream inputStream=null;
	    try {  	
	        URL urlGet = new URL(url);  
	        HttpURLConnection http = (HttpURLConnection) urlGet.openConnection();  
	        http.setRequestMethod("GET"); // 必须是get方式请求  
	        http.setRequestProperty("Content-Type","application/x-www-form-urlencoded");  
	        http.setDoOutput(true);  
	        http.setDoInput(true);  
	        // These system properties set JVM-wide default timeouts of 30000 ms, not settings on
	        // this connection alone.
	        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
	        System.setProperty("sun.net.client.defaultReadTimeout", "30000");
	        http.connect();  
	        inputStream = http.getInputStream();  
	    } catch (MalformedURLException e) {  
	        e.printStackTrace();  
	    } catch (ProtocolException e) {  
	        e.printStackTrace();  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    }   
	    return inputStream;  
    }

}
