/*
 * Receives encrypted pushes from the DingTalk open platform. It decrypts the body using the
 * request's signature, timestamp and nonce with a DingTalkEncryptor built from Env settings, then
 * parses the plaintext as JSON. It dispatches on EventType to IDingService, encrypts the reply
 * string with the same encryptor, and writes the resulting map as JSON into the response. Every
 * exception is caught by the outer block and only printed.
 */
package com.belvinex.saas.crm.dingtalk;

import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.service.IDingService;
import com.belvinex.biz.crm.util.dingtalk.DingTalkEncryptException;
import com.belvinex.biz.crm.util.dingtalk.DingTalkEncryptor;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 第三方ISV通用接收数据controller
 */
@Controller
public class IsvReceiveController {
	private static Logger log = LoggerFactory.getLogger(IsvReceiveController.class);
	
    @Resource
	private IDingService dingService;

	/**
     * 接收并处理开放平台推送过来的数据，将加密后的结果写入响应
     */
    @RequestMapping(value = "/isvreceive")
    @ResponseBody
    public void receive(HttpServletResponse response, String signature, String timestamp, String nonce, @RequestBody Encrypt encryptObj) {
    	try{
	        String encrypt = encryptObj.getEncrypt();
	        DingTalkEncryptor dingTalkEncryptor = null;
	        //对收到的请求消息体签名及内容加密进行校验
	        String plainText = null;
	        try {
	            // The first attempt uses Env.getSuiteKey(). Only a
	            // COMPUTE_DECRYPT_TEXT_CORPID_ERROR leads to a second attempt with
	            // CREATE_SUITE_KEY; any other error code is just printed.
	            dingTalkEncryptor = new DingTalkEncryptor(Env.getToken(), Env.getAesKey(), Env.getSuiteKey());
	            plainText = dingTalkEncryptor.getDecryptMsg(signature, timestamp, nonce, encrypt);
	        } catch (DingTalkEncryptException e) {
	            if (e.code.intValue() == DingTalkEncryptException.COMPUTE_DECRYPT_TEXT_CORPID_ERROR) {
	                // 改用创建套件时的suiteKey重新解密
	                try {
	                    dingTalkEncryptor = new DingTalkEncryptor(Env.getToken(), Env.getAesKey(), Env.CREATE_SUITE_KEY);
	                    plainText = dingTalkEncryptor.getDecryptMsg(signature, timestamp, nonce, encrypt);
	                } catch (DingTalkEncryptException e2) {
	                    System.out.println(e2.getMessage());
	                    e2.printStackTrace();
	                }
	            } else {
	                System.out.println(e.getMessage());
	                e.printStackTrace();
	            }
	        }
	        // 解密成功的话，plainText就是正文的明文
	        JSONObject jo = JSONObject.parseObject(plainText);
	        
	        String eventType = jo.getString("EventType");
	        // Every event except the two suite URL checks answers with "success"; those checks
	        // echo the pushed Random value instead.
	        String res = "success";

	        log.info("钉钉推送时间类型eventType："+eventType);
	        
	        // Switching on a null String throws NullPointerException, so a body without EventType
	        // ends in the outer catch and nothing is written to the response.
	        switch (eventType) {
	            case "check_create_suite_url":
	                // 回调验证，返回Random
	                res = jo.getString("Random");
	                break;

	            case "suite_ticket":
	            	String suiteTicket = jo.getString("SuiteTicket");
	                // The ticket is stored through the service; the reply stays "success".
	                dingService.saveSuite(suiteTicket);
	                break;

	            case "tmp_auth_code":
	            	String tmpAuthCode = jo.getString("AuthCode");
	                // The temporary authorization code is handed to the service, and the reply
	                // stays "success".
	                dingService.addCoupAndUser(tmpAuthCode);
	                break;

	            case "check_update_suite_url":
	                res = jo.getString("Random");
	                break;

	            case "change_auth":
                    String corpId = jo.getString("AuthCorpId");
                    // Only the authorizing corp id is passed on to the service.
                    dingService.changeAuth(corpId);
	                break;

	            default:
	                break;
	        }

	        // 返回res的加密数据
	        Map<String, String> jsonMap = null;
	        try {
	        	// A non-numeric timestamp throws NumberFormatException, which this inner catch
	        	// does not handle, so the outer catch ends the request with no body.
	        	long timeStampLong = Long.parseLong(timestamp);
	            jsonMap = dingTalkEncryptor.getEncryptedMap(res, timeStampLong, nonce);
	        } catch (DingTalkEncryptException e) {
	            System.out.println(e.getMessage());
	            e.printStackTrace();
	        }
	        JSONObject json = new JSONObject();
	        // The encrypted map's entries become the top-level fields of the JSON reply.
	        json.putAll(jsonMap);
	        response.getWriter().append(json.toString());
    	}catch(Exception er){
    		er.printStackTrace();
    	}
    }
}
