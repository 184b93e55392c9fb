/*
 * Handles WeChat official-account traffic for the CRM: subscribe and unsubscribe events, menu
 * clicks, text, image and voice messages, and binding a WeChat openId to a CRM user account.
 * Incoming events enter through subscribe, alreadySubscribe, unsubscribe and otherEvent, which
 * load or create the stored WUser, build reply text mostly from templates in wreturnMsgService,
 * and pass the result to returnMsg. State between messages lives on the WUser record
 * (lastQueryType and lastQueryTime), in the bind-captcha table keyed by openId, and in cache
 * entries "Bind:" and "BindError:" plus openId. The bind flow has a fixed order: a scan reaches
 * qrbind, which stores the captcha and sets lastQueryType "qr_bind"; only then does a later text
 * reply go through getBindMsg. returnMsg either returns a passive reply with sender and receiver
 * swapped, or pushes it through the custom-message API once handling has taken over 3000 ms.
 */
package com.belvinex.saas.crm.service.impl;

import com.appleframework.biz.message.service.SmsSendService;
import com.appleframework.cache.core.CacheManager;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.model.weixin.Item;
import com.belvinex.biz.crm.model.weixin.MsgType;
import com.belvinex.biz.crm.model.weixin.WeixinNewsMsg;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WBindCaptcha;
import com.belvinex.biz.crm.pojo.WHistory;
import com.belvinex.biz.crm.pojo.WQrCode;
import com.belvinex.biz.crm.pojo.WReturnMsg;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWReturnMsgService;
import com.belvinex.biz.crm.service.IWeixinBindCaptchaService;
import com.belvinex.biz.crm.service.IWeixinQrCodeService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.biz.crm.util.CommonUtil;
import com.belvinex.biz.crm.util.HttpsUtils;
import com.belvinex.biz.crm.util.JsonHelper;
import com.belvinex.biz.crm.util.RandomUtil;
import com.belvinex.saas.crm.common.util.WeixinAPI;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;
import com.belvinex.saas.crm.service.IPushMsgService;
import com.belvinex.saas.crm.service.WeixinInteractiveService;
import com.belvinex.saas.crm.service.WeixinService;
import com.belvinex.saas.crm.vo.WUserExt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("weixinService")
public class WeixinServiceImpl implements WeixinService {
    
    private static final Logger log = LoggerFactory.getLogger(WeixinService.class);
    
    @Resource
    private IWeixinUserService weixinUserService;
    
    @Resource
    protected IUserService userService;
    
    @Resource
    private IPushMsgService pushMsgService;
    
    @Resource
    private WeixinAPI weixinAPI;
    
    @Resource
    private WeixinInteractiveService weixinInteractiveService;
    
    @Resource
    private IWeixinQrCodeService weixinQrCodeService;
    
    @Resource
    private IWeixinBindCaptchaService weixinBindCaptchaService;
    
    @Resource
    private SmsSendService smsSendService;
    
    /**
     * The service's own bean is injected here; subscribe and alreadySubscribe call welcomeContent
     * through this reference rather than through this.
     */
    @Resource
    private WeixinService weixinService;

    @Resource
    private IWReturnMsgService wreturnMsgService;
    
    /**
     * Holds the per-openId bind timestamp and the wrong-captcha counter used by qrbind and
     * getBindMsg.
     */
    @Resource
    private CacheManager cacheManager;
    
    /**
     * Built once at class load from properties, so a changed appId or weixin_host only takes
     * effect after a restart. It is an OAuth authorize link with scope snsapi_base that lands on
     * /login with path=/user/toReg; it fills the REGISTER_URL slot in the subscribe template.
     */
    public static String REGISTER_URL = new StringBuilder(PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/oauth2/authorize?appid=")
        .append(PropertyConfigurer.getString("appId", ""))
        .append("&redirect_uri=")
        .append(PropertyConfigurer.getString("weixin_host", ""))
        .append("/login?path=/user/toReg&response_type=code&scope=snsapi_base&state=128#wechat_redirect").toString();

    /**
     * Same OAuth link shape as REGISTER_URL, but the login redirect carries path=/user/toBind; it
     * is passed to several welcome templates under the key BIND_URL.
     */
    public static String BIND_URL = new StringBuilder(PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/oauth2/authorize?appid=")
        .append(PropertyConfigurer.getString("appId", ""))
        .append("&redirect_uri=")
        .append(PropertyConfigurer.getString("weixin_host", ""))
        .append("/login?path=/user/toBind&response_type=code&scope=snsapi_base&state=128#wechat_redirect").toString();

    /**
     * Marks the follower as subscribed, creating a record when the openId is new, then refreshes
     * the profile from the WeChat API and answers with the welcome text chosen by the event key.
     */
    @Override
    public WeixinRequestMsg subscribe(WeixinRequestMsg msg) throws IOException{
        log.info("用户关注,fromUser:" + msg.getFromUser());
        WUser wuser = null;
        // A returning follower keeps its original subscribeTime; only lastSubscribeTime is moved
        // forward.
        wuser = weixinUserService.getUserByOpenId(msg.getFromUser());
        if(wuser != null) {
            wuser.setLastSubscribeTime(new Date());
            wuser.setIsSubscribe(true);
            weixinUserService.updateEntity(wuser);
        }else {
            wuser = new WUser();
            wuser.setOpenId(msg.getFromUser());
            wuser.setIsSubscribe(true);
            wuser.setSubscribeTime(new Date());
            weixinUserService.addEntity(wuser);
        }
        // Must run after the record is saved above, because updateWUserInfo reloads the user by
        // openId and reads its openId from that stored record.
        wuser = updateWUserInfo(msg.getFromUser());
        msg.setContent(weixinService.welcomeContent(msg, wuser));
        msg.setMsgType(MsgType.TEXT.getName());
        return returnMsg(msg, wuser);
    }
    
    
    /**
     * Picks the welcome text from the scan event key, testing the branches in order, so a key that
     * matches an earlier test never reaches the numeric scene-id branch. A null key, or a key that
     * matches none of the tests, gets the generic "subscribe" template with both REGISTER_URL and
     * BIND_URL filled in.
     */
    @Override
    public String welcomeContent(WeixinRequestMsg msg, WUser wuser){
        StringBuilder content = new StringBuilder();
        if(msg.getEventKey() != null ){
            if (msg.getEventKey().equals("header_qr") || msg.getEventKey().equals("qrscene_header_qr")) {
                String template = wreturnMsgService.findReturnMsgByType("qr_header_qr");
                Map<String, String> data = new HashMap<String, String>();
                data.put("BIND_URL", BIND_URL);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            } else if (StringUtils.containsIgnoreCase(msg.getEventKey(), "action_new_year")) {
                String template = wreturnMsgService.findReturnMsgByType("qr_action_new_year");
                // The voice link is built at call time from current properties, unlike the static
                // BIND_URL.
                String voiceUrl = getAccreditUrl("/voice/getOpenId");
                Map<String, String> data = new HashMap<String, String>();
                data.put("ACTION_VOICE_URL", voiceUrl);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            } else if (StringUtils.containsIgnoreCase(msg.getEventKey(), "action_valentine_day")) {
                String template = wreturnMsgService.findReturnMsgByType("qr_action_valentine_day");
                String actionUrl = getAccreditUrl("/action/valentine/make");
                Map<String, String> data = new HashMap<String, String>();
                data.put("ACTION_URL", actionUrl);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            } else if (msg.getEventKey().equals("new_customer_qr") || msg.getEventKey().equals("qrscene_new_customer_qr")) {
                String template = wreturnMsgService.findReturnMsgByType("qr_new_customer_qr");
                Map<String, String> data = new HashMap<String, String>();
                data.put("BIND_URL", BIND_URL);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            } else if (msg.getEventKey().equals("new_contacts_qr") || msg.getEventKey().equals("qrscene_new_contacts_qr")) {
                String template = wreturnMsgService.findReturnMsgByType("qr_new_contacts_qr");
                Map<String, String> data = new HashMap<String, String>();
                data.put("BIND_URL", BIND_URL);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            } else if (msg.getEventKey().matches("^(qrscene_)?\\d+$")) {

                // Only keys that are all digits, optionally after "qrscene_", reach here. For
                // example "qrscene_42" gives substring(8) = "42", so sceneId 42; "42" parses
                // directly to 42.
                int sceneId = 0;
                if (msg.getEventKey().startsWith("qrscene_")) {//没关注时扫描二维码,event_key会带qrscene_前缀,关注者扫码无前缀
                    sceneId = Integer.parseInt(msg.getEventKey().substring(8));
                } else {
                    sceneId = Integer.parseInt(msg.getEventKey());
                }

                // If no QR record exists for the scene id, content stays empty and the reply text
                // is an empty string.
                WQrCode qrCode = weixinQrCodeService.getQrCodeBySceneId(sceneId);
                if (qrCode != null) {
                    String sceneUserId = qrCode.getUserId();
                    String sceneStr = "";
                    if (!StringUtils.isEmpty(sceneUserId)) {
                        // The stored userId may carry a scene prefix. "invite:u7" splits into
                        // sceneStr "invite" and sceneUserId "u7". "u7" has no colon and stays as
                        // it is. "a:b:c" splits into three parts, so the whole string is kept as
                        // the user id.
                        String[] scenes = sceneUserId.split(":");
                        if (scenes != null && scenes.length == 2) {
                            sceneStr = scenes[0];
                            sceneUserId = scenes[1];
                        }
                    }

                    BUser user = userService.getById(sceneUserId);
                    // Only the exact prefix "invite" goes to the join flow; every other QR owner
                    // goes to the bind flow.
                    if (!StringUtils.isEmpty(sceneStr) && "invite".equals(sceneStr)) {
                        content = qrJoin(user, wuser);
                    } else {
                        content = qrbind(user, wuser);
                    }
                }
            } else {

                // Same generic reply as the null-key branch below, used for event keys that none
                // of the earlier tests recognise.
                String template = wreturnMsgService.findReturnMsgByType("subscribe");
                Map<String, String> data = new HashMap<String, String>();
                data.put("REGISTER_URL", REGISTER_URL);
                data.put("BIND_URL", BIND_URL);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            }
        } else {
            String template = wreturnMsgService.findReturnMsgByType("subscribe");
            Map<String, String> data = new HashMap<String, String>();
            data.put("REGISTER_URL", REGISTER_URL);
            data.put("BIND_URL", BIND_URL);
            content.append(CommonUtil.buildContentByTemplate(template, data));
        }
        return content.toString();
    }

    /**
     * 扫码绑定：提示微信用户绑定二维码对应的账号，并发送短信验证码
     * @param user
     * @param wuser
     * @return
     */
    private StringBuilder qrbind(BUser user, WUser wuser) {
        
        // Returns an empty builder when the QR owner is null, so the caller then sends an empty
        // reply.
        StringBuilder content = new StringBuilder();
        String bindUserId = wuser.getBindUserId();
        
        //被关注者需要绑定
        if (user != null) {
            //微信用户尚未绑定该账号
            if (!user.getUserId().equals(bindUserId)) {
                
                // Three cases when the scanner is not yet bound to this QR owner. If it has no
                // binding, the "qrbind" template is used. If it is bound to another existing user,
                // "qrbind_binded_other" shows the old and the new company names. If its stored
                // bindUserId no longer resolves to a user, "qrbind_2" is used.
                if (StringUtils.isEmpty(bindUserId)) {
                    String template = wreturnMsgService.findReturnMsgByType("qrbind");
                    content.append(CommonUtil.buildContentByTemplate(template, null));
                } else {
                    BUser hasBind = userService.getById(bindUserId);
                    if (hasBind != null) {
                        String template = wreturnMsgService.findReturnMsgByType("qrbind_binded_other");
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("oldCompanyName", hasBind.getCompanyName());
                        data.put("newCompanyName", user.getCompanyName());
                        content.append(CommonUtil.buildContentByTemplate(template, data));
                    } else {
                        String template = wreturnMsgService.findReturnMsgByType("qrbind_2");
                        content.append(CommonUtil.buildContentByTemplate(template, null));
                    }
                }
                
                //更新微信用户查询状态
                wuser.setLastQueryType("qr_bind");
                wuser.setLastQueryTime(new Date());
                // Saving lastQueryType "qr_bind" is what lets getBindMsg treat the user's next
                // text reply as a captcha. It is persisted before the SMS is sent, so it stays set
                // even if sending fails.
                weixinUserService.updateEntity(wuser);
                
                // If smsSendService throws AppleException, the captcha record and cache entries
                // below are skipped, and a later reply finds no captcha to match.
                try {
                    //生成绑定验证码
                    String captcha = RandomUtil.createRandom(true, 4);
                    
                    //发送短信
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("captcha", captcha);
                    smsSendService.send("xinhuo", "5", user.getMobile(), data);
                    
                    // One captcha record per openId. getBindMsg loads it by openId and checks its
                    // createTime against a 10-minute window.
                    WBindCaptcha bindCaptcha = new WBindCaptcha();
                    bindCaptcha.setOpenId(wuser.getOpenId());
                    bindCaptcha.setUserId(user.getUserId());
                    bindCaptcha.setMobile(user.getMobile());
                    bindCaptcha.setCaptch(captcha);
                    weixinBindCaptchaService.merge(bindCaptcha);
                    
                    // Resetting BindError to null gives each new captcha a fresh count of five
                    // wrong attempts in getBindMsg.
                    cacheManager.set("Bind:" + wuser.getOpenId(), new Date());
                    cacheManager.set("BindError:" + wuser.getOpenId(), null);
                } catch (AppleException e) {
                    log.error(e.getMessage());
                }
            } else {
                // The scanner is already bound to exactly this QR owner, so no captcha is issued
                // and the state is left unchanged.
                String template = wreturnMsgService.findReturnMsgByType("qrbind_binded");
                Map<String, String> data = new HashMap<String, String>();
                data.put("companyName", user.getCompanyName());
                content.append(CommonUtil.buildContentByTemplate(template, data));
            }

        }
        return content;
    }
    
    /**
     * 跳转邀请页面，让微信用户加入别的公司
     * @param user
     * @param wuser
     * @return
     */
    private StringBuilder qrJoin(BUser user, WUser wuser) {
        StringBuilder content = new StringBuilder();
        String bindUserId = wuser.getBindUserId();
        // The scanner's current binding decides which of the three join replies is sent below.
        BUser bindUser = userService.getById(bindUserId);

        if (user != null) {//被关注者需要绑定
            // The invite link carries the QR owner's companyId and userId as inviter, for example
            // /invite?companyId=c1&inviter=u7 appended to weixin_host.
            String inviteUrl = new StringBuilder(PropertyConfigurer.getString("weixin_host", ""))
            .append("/invite?companyId=")
            .append(user.getCompanyId())
            .append("&inviter=")
            .append(user.getUserId()).toString();

            String companyName = user.getCompanyName();

            // Join cases compare companies, not users. Bound to any user of the same company gives
            // "qrJoin_binded" with no link. Not bound gives "qrJoin_nuJoin". Bound to another
            // company gives "qrJoin_joined". The last two carry inviteUrl.
            if (bindUser != null && bindUser.getCompanyId().equals(user.getCompanyId())) {//已经绑定了同一公司的用户，可以直接返回绑定成功

                String template = wreturnMsgService.findReturnMsgByType("qrJoin_binded");
                Map<String, String> data = new HashMap<String, String>();
                data.put("companyName", companyName);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            } else if (bindUser == null) {
                String template = wreturnMsgService.findReturnMsgByType("qrJoin_nuJoin");
                Map<String, String> data = new HashMap<String, String>();
                data.put("inviteUrl", inviteUrl);
                data.put("companyName", companyName);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            } else if (bindUser != null && !bindUser.getCompanyId().equals(user.getCompanyId())) {
                String template = wreturnMsgService.findReturnMsgByType("qrJoin_joined");
                Map<String, String> data = new HashMap<String, String>();
                data.put("inviteUrl", inviteUrl);
                data.put("companyName", companyName);
                content.append(CommonUtil.buildContentByTemplate(template, data));
            }
        }
        return content;
    }
    
    @Override
    public WUser addWUser(String openId) {
        // Creates a subscribed record for an openId seen for the first time outside a subscribe
        // event, then fills its profile through updateWUserInfo, which needs the record to exist
        // already.
        WUser wuser = new WUser();
        wuser.setOpenId(openId);
        wuser.setIsSubscribe(true);
        wuser.setSubscribeTime(new Date());
        weixinUserService.addEntity(wuser);
        wuser = updateWUserInfo(openId);
        return wuser;
    }
    
    @Override
    public WUser updateWUserInfo(String openId){
        WUser wuser = weixinUserService.getUserByOpenId(openId);

        // Calls the WeChat user-info endpoint with the current access token. An exception is
        // caught and leaves result null, so the stored record is returned unchanged.
        String access_token = weixinAPI.getAccessToken();
        StringBuilder url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/user/info?access_token=");
        url.append(access_token);
        url.append("&openid=");
        url.append(wuser.getOpenId());
        String result = null;
        try {
            result = HttpsUtils.getMethod(url.toString());
        } catch (Exception e1) {
        }
        if(!StringUtils.isEmpty(result)){
            Map<String, Object> map = JsonHelper.toMap(JSONObject.fromObject(result));
            // subscribe=1 copies the profile fields onto the record and saves it. subscribe=0
            // means the user no longer follows the account, so the record is marked unsubscribed.
            if(map.get("subscribe") != null && Integer.parseInt(map.get("subscribe").toString()) == 1){
                
                wuser.setNickName((String)map.get("nickname"));
                wuser.setHeadImage((String)map.get("headimgurl"));
                // sex is cast straight to Integer, unlike the string fields, because the JSON map
                // holds it as a number.
                wuser.setSex((Integer)map.get("sex"));
                wuser.setCity((String)map.get("city"));
                wuser.setCountry((String)map.get("country"));
                wuser.setProvince((String)map.get("province"));
                wuser.setLanguage((String)map.get("language"));
                wuser.setUnionid((String)map.get("unionid"));
                wuser.setRemark((String)map.get("remark"));
                wuser.setIsSubscribe(true);
                weixinUserService.updateEntity(wuser);
            }else if(map.get("subscribe") != null && Integer.parseInt(map.get("subscribe").toString()) == 0){
                weixinUserService.updateUserForUnSubscribe(wuser);
            }else if(map.get("errcode") != null){
                Integer.parseInt(map.get("errcode").toString());
            }
        }
        return wuser;
    }

    /**
     * Marks the stored follower as unsubscribed. The record itself is kept, so a later subscribe
     * finds it and only moves lastSubscribeTime forward.
     */
    @Override
    public void unsubscribe(WeixinRequestMsg msg){
        log.info("用户取消关注,fromUser:" + msg.getFromUser());
        WUser wuser = null;
        wuser = weixinUserService.getUserByOpenId(msg.getFromUser());
        weixinUserService.updateUserForUnSubscribe(wuser);
    }

    /**
     * Handles a scan by a user who already follows the account; if no record exists yet, one is
     * created and filled before the welcome text is built.
     */
    @Override
    public WeixinRequestMsg alreadySubscribe(WeixinRequestMsg msg)throws IOException {
        log.info("用户已经关注,fromUser:" + msg.getFromUser());
        WUser wuser = null;
        wuser = weixinUserService.getUserByOpenId(msg.getFromUser());
        if(wuser == null){
            wuser = addWUser(msg.getFromUser());
        }
        msg.setContent(weixinService.welcomeContent(msg, wuser));
        msg.setMsgType(MsgType.TEXT.getName());
        return returnMsg(msg, wuser);
    }
    
    @Override
    public WeixinRequestMsg otherEvent(WeixinRequestMsg msg) throws Exception{
        // Every message path below needs a WUser, so one is created on first contact.
        WUser wu = weixinUserService.getUserByOpenId(msg.getFromUser());
        if(wu == null){
            wu = addWUser(msg.getFromUser());
        }
        WUserExt wuserExt = new WUserExt();
        wuserExt.setWuser(wu);
        // The CRM user is attached only when the binding resolves to a user with status 2.
        // Otherwise getUser() stays null, and menu clicks then get the unbind reply.
        if(!StringUtils.isEmpty(wu.getBindUserId())){
            BUser user = userService.getEntityById(wu.getBindUserId());
            if(user != null && user.getStatus() == 2 ){//绑定用户
                wuserExt.setUser(user);
            }
        }
        
        log.info("weixin msgType: "+msg.getMsgType()); 
        if(msg.getMsgType().equals(MsgType.TEXT.getName())){
            // Text replies are tried in priority order: keyword auto-replies, then the
            // bind-captcha check, then the stored query session, then general text handling.
            WeixinRequestMsg returnMsg = getAutoReturnMsg(msg);
            if(returnMsg != null) return returnMsg(returnMsg, wuserExt.getWuser());
                     
            WeixinRequestMsg bindMsg = getBindMsg(msg, wu);
            if(bindMsg != null){
                return returnMsg(bindMsg, wu);
            }
            
            String lastQueryType = wuserExt.getWuser().getLastQueryType();
            Date lastQueryTime = wuserExt.getWuser().getLastQueryTime();
            
            // A session lasts 180000 ms, that is 3 minutes, after lastQueryTime. For example, a
            // query set at 12:00:00 still routes text through dealByQueryType at 12:02:59. Each
            // routed message moves lastQueryTime forward, so the window restarts.
            if(lastQueryType != null && (lastQueryTime.getTime()+180000-new Date().getTime()) > 0){
                msg = weixinInteractiveService.dealByQueryType(lastQueryType, msg, wuserExt);
                wuserExt.getWuser().setLastQueryTime(new Date());
                weixinUserService.updateEntity(wuserExt.getWuser());
            }else{
                msg = weixinInteractiveService.dealTextMsg(msg, wuserExt);
            }
            return returnMsg(msg, wuserExt.getWuser());
        }else if(msg.getMsgType().toLowerCase().equals(MsgType.EVENT.getName())){
            // A scan_card event opens an image session by storing lastQueryType "scan_card" with
            // the current time.
            if("scan_card".equals(msg.getEventKey())){
                wuserExt.getWuser().setLastQueryType("scan_card");
                wuserExt.getWuser().setLastQueryTime(new Date());
                weixinUserService.updateEntity(wuserExt.getWuser());
            }
            
            // Click events are answered by getMenuReturnMsg. View events only open a link, so null
            // is returned and no reply is sent.
            if(msg.getEvent().toLowerCase().equals("click")){
                msg = getMenuReturnMsg(msg, wuserExt);
            }
            if(msg.getEvent().toLowerCase().equals("view")){
                log.info("点击菜单跳转链接:"+msg.getEventKey());
                return null;
            }
            return returnMsg(msg, wuserExt.getWuser());
        }else if(msg.getMsgType().toLowerCase().equals(MsgType.IMAGE.getName())){
            String lastQueryType = wuserExt.getWuser().getLastQueryType();
            Date lastQueryTime = wuserExt.getWuser().getLastQueryTime();
            // A scan_card session counts as open for 300000 ms, that is 5 minutes.
            if("scan_card".equals(lastQueryType) && (lastQueryTime.getTime()+300000-new Date().getTime()) > 0){
                msg = weixinInteractiveService.dealIMAGEMsg(msg, wuserExt);
            }else{
                msg = weixinInteractiveService.dealIMAGEMsg(msg, wuserExt);
            }
            
            return returnMsg(msg, wuserExt.getWuser());
        }else if(msg.getMsgType().toLowerCase().equals(MsgType.VOICE.getName())){
            // Voice messages get a fixed template reply; the message type is switched to text so
            // returnMsg sends it as text.
            String template = wreturnMsgService.findReturnMsgByType("voice");
            msg.setContent(CommonUtil.buildContentByTemplate(template, null));
            msg.setMsgType(MsgType.TEXT.getName());
            return returnMsg(msg, wuserExt.getWuser());
        }else{
            // Fallback for any other message type: a fixed text reply saying the command was not
            // recognised.
            msg.setContent("赤狐微信助手，无法识别你的命令。");
            msg.setMsgType(MsgType.TEXT.getName());
            return returnMsg(msg, wuserExt.getWuser());
        }
    }
    
    /**
     * 用户未绑定,通过回复验证码激活
     * @param msg
     * @param wuser
     * @return
     */
    private WeixinRequestMsg getBindMsg(WeixinRequestMsg msg, WUser wuser){
        String content = msg.getContent();
        if(!StringUtils.isEmpty(content)){
            content = content.trim();

            String lastQueryType = wuser.getLastQueryType();

            // Only runs while lastQueryType is "qr_bind" and the trimmed text ends in four digits.
            // For example "code 1234" gives captcha "1234", and "12345" gives "2345".
            if("qr_bind".equals(lastQueryType) && content.matches("^[\\s\\S]*?\\d{4}$")){
                
                String captcha = content.substring(content.length() - 4);
                WBindCaptcha bindCaptcha = weixinBindCaptchaService.getEntityById(wuser.getOpenId());
                
                // A captcha older than 600000 ms is deleted and treated as missing. For example,
                // one created at 12:00 is rejected at 12:10:01, and the reply counts as a wrong
                // attempt.
                if(bindCaptcha != null && bindCaptcha.getCreateTime().getTime() + 600000 < System.currentTimeMillis()){
                    // 验证码10分钟内有效
                    weixinBindCaptchaService.deleteById(bindCaptcha.getOpenId());
                    bindCaptcha = null;
                }
                if(bindCaptcha != null && captcha.equals(bindCaptcha.getCaptch())){
                    try {
                        // Setting lastQueryType to "qr_binded" moves the user out of "qr_bind", so
                        // later four-digit texts are no longer read as captchas.
                        wuser.setLastQueryType("qr_binded");
                        wuser.setLastQueryTime(new Date());
                        weixinUserService.updateEntity(wuser);
                        // The captcha is deleted only after executeBind returns. An AppleException
                        // skips the deletion, and null is returned, so otherEvent goes on to the
                        // session and text handling.
                        weixinUserService.executeBind(wuser, bindCaptcha.getUserId(), bindCaptcha.getMobile());
                        weixinBindCaptchaService.deleteById(bindCaptcha.getOpenId());

                        //send message
                        BUser bindUser = userService.getById(bindCaptcha.getUserId());
                        String template = wreturnMsgService.findReturnMsgByType("qr_bind_success");
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("companyName", bindUser.getCompanyName());
                        msg.setContent(CommonUtil.buildContentByTemplate(template, data));
                        return msg;
                    } catch (AppleException e) {
                        log.error(e.getMessage());
                        return null;
                    }
                } else {
                    // 连续答错5次作废验证码，须重新扫码获取
                    Integer errors = cacheManager.get("BindError:" + wuser.getOpenId(), Integer.class);
                    // Counts consecutive wrong replies per openId in the cache, starting at 1. On
                    // the fifth, with a captcha on file, the captcha is deleted and the counter
                    // cleared, so the user must scan again to get a new code.
                    errors = errors == null ? 1 : errors + 1;
                    if (bindCaptcha != null && errors >= 5) {
                        weixinBindCaptchaService.deleteById(bindCaptcha.getOpenId());
                        errors = null;
                    }
                    // A wrong or expired captcha still returns a reply, the "qr_bind_error"
                    // template, so the text never reaches the session or general text handlers.
                    cacheManager.set("BindError:" + wuser.getOpenId(), errors);
                    String template = wreturnMsgService.findReturnMsgByType("qr_bind_error");
                    msg.setContent(CommonUtil.buildContentByTemplate(template, null));
                    return msg;
                }
            }
        }
        return null;
    }
    
    /**
     * 根据点击菜单action查询关键字
     * @param msg
     * @param wuserExt
     * @return
     */
    private WeixinRequestMsg getMenuReturnMsg(WeixinRequestMsg msg, WUserExt wuserExt){
        // Menu answers need a bound CRM user, as attached by otherEvent. Without one, the unbind
        // reply from the interactive service is returned instead.
        if(wuserExt != null && wuserExt.getUser() != null){
            BUser user = wuserExt.getUser();
            // Each recognised key (kh, lx, comm) becomes lastQueryType, so text typed in the next
            // 3 minutes is routed by that key in otherEvent.
            if(msg.getEventKey().equals("kh")){//查我的客户
                wuserExt.getWuser().setLastQueryType(msg.getEventKey());
                wuserExt.getWuser().setLastQueryTime(new Date());
                
                if(user != null && user.getIsAdmin()){ //判断该用户是否为管理员账户
                    String template = wreturnMsgService.findReturnMsgByType("find_by_admin");
                    msg.setContent(CommonUtil.buildContentByTemplate(template, null)); //企业负责人
                }else{
                    String template = wreturnMsgService.findReturnMsgByType("find_by_user");
                    msg.setContent(CommonUtil.buildContentByTemplate(template, null));  //普通用户
                }  
                msg.setMsgType(MsgType.TEXT.getName());
            } else if (msg.getEventKey().equals("lx")) {//查联系人
                
                wuserExt.getWuser().setLastQueryType(msg.getEventKey());
                wuserExt.getWuser().setLastQueryTime(new Date());
                
                // The contact-lookup hint is picked at random: about 70% of clicks get the short
                // text, the rest get the one with an example.
                double rate = Math.random();
                
                if(rate < 0.7){
                    msg.setContent("请点击微信左下角切换输入框后，输入你想查询的联系人");
                }else{
                    msg.setContent("请输入你想查询的联系人\n\n例：输入“张三”，我们会返回“张三”的联系人信息");
                }
                
                msg.setMsgType(MsgType.TEXT.getName());
            } else if (msg.getEventKey().equals("comm")) {//销售跟踪
                wuserExt.getWuser().setLastQueryType(msg.getEventKey());
                wuserExt.getWuser().setLastQueryTime(new Date());
                
                if(user != null && user.getIsAdmin()){
                    String template = wreturnMsgService.findReturnMsgByType("find_comm_by_admin");
                    msg.setContent(CommonUtil.buildContentByTemplate(template, null)); 
                }else{
                    String template = wreturnMsgService.findReturnMsgByType("find_comm_by_user");
                    msg.setContent(CommonUtil.buildContentByTemplate(template, null));
                }
                msg.setMsgType(MsgType.TEXT.getName());
            }
            // The WUser is saved for every click by a bound user. A key other than kh, lx or comm
            // returns msg unchanged and leaves the query state as it was.
            weixinUserService.updateEntity(wuserExt.getWuser());
            return msg;
        } else {
            //没有绑定用户,返回未绑定提示
            return weixinInteractiveService.returnUnbindMsg(msg);
        }
    }

    /**
     * Matches the trimmed text exactly against each record's comma-separated keys. For example,
     * keys "hi,hello" match "hello" but not "hello there".
     */
    private WeixinRequestMsg getAutoReturnMsg(WeixinRequestMsg msg){
        String content = msg.getContent().trim();
        List<WReturnMsg> list = wreturnMsgService.findReturnMsg();
        boolean isFind = false;
        // The break leaves only the inner loop, so if several records share a key, the last
        // matching record sets the content. null means no keyword matched.
        for(WReturnMsg wReturnMsg : list){
            if(!StringUtils.isEmpty(wReturnMsg.getKeys())){
                String[] keys = wReturnMsg.getKeys().split(",");
                for(String string : keys){
                    if(string.equals(content)){
                        msg.setContent(CommonUtil.buildContentByTemplate(wReturnMsg.getMsg(), null));
                        isFind = true;
                        break;
                    }
                }
            }
        }
        if(!isFind) return null;
        return msg;
    }

    /**
     * 处理逻辑结束，返回msgType调用相应接口推送
     * @param msg
     * @param wuser
     * @return
     * @throws IOException
     */
    private WeixinRequestMsg returnMsg(WeixinRequestMsg msg, WUser wuser)
            throws IOException {
        // Returns null when msg is null or after pushing a reply; only the passive path returns a
        // message for the HTTP response.
        if(msg != null){
            long time = System.currentTimeMillis() - msg.getSysHandleStartTime();
            // Decides how to reply from the time since getSysHandleStartTime. Over 3000 ms, for
            // example 3500, the reply is pushed through the custom-message API and null is
            // returned. At 3000 ms or less, the reply is addressed back to the sender and flagged
            // as a response.
            if(time > 3000 && wuser != null && wuser.getOpenId() != null){
                if(msg.getMsgType().equals(MsgType.TEXT.getName())){
                    
                    boolean result = pushMsgService.sendTextMsgByCustom(weixinAPI.getAccessToken(), msg.getContent(), wuser.getOpenId());
                    if(!result){
                        log.info("推送文本消息,weixinid:" + wuser.getOpenId());
                    }

                }else if(msg.getMsgType().equals(MsgType.NEWS.getName())){
                    // Each article is copied into a push item. A missing picture becomes "", and a
                    // missing link falls back to the weixin_host property.
                    List<WeixinNewsMsg> news = new ArrayList<WeixinNewsMsg>();
                    for(Item item : msg.getArticles()){
                        WeixinNewsMsg newsMsg = new WeixinNewsMsg();
                        newsMsg.setTitle(item.getTitle());
                        newsMsg.setDescription(item.getDescription());
                        if(item.getPicUrl() != null){
                            newsMsg.setPicurl(item.getPicUrl());
                        }else{
                            newsMsg.setPicurl("");
                        }
                        if(item.getUrl() != null){
                            newsMsg.setUrl(item.getUrl());
                        }else{
                            newsMsg.setUrl(PropertyConfigurer.getString("weixin_host", "http://weixin.saas.example"));
                        }
                        news.add(newsMsg);
                    }
                    boolean result = false;
                    result = pushMsgService.sendNewsMsgByCustom(weixinAPI.getAccessToken(), news, wuser.getOpenId());
                    if(!result){
                        log.error("图文消息推送失败,weixinid:" + wuser.getOpenId());
                    }
                }
                log.info("push response msg :" + msg.toString());
            }else{
                msg = getResponseMsg(msg);
                msg.setResponse(true);
                return msg;
            }
        }
        return null;
    }
    
    /**
     * Sets the text reply and records the query state, then saves a history row with the request
     * and response text. Saving errors are logged and the reply is still returned.
     */
    @Override
    public WeixinRequestMsg handleTextMsg(WeixinRequestMsg msg, WUser user, String content, String mType) {
        WHistory weixinHistory = new WHistory();
        // Recorded before getTextResponseMsg changes msg in place; that call returns the same
        // object, so the request text is captured first.
        weixinHistory.setRequest(msg.toString());
        weixinHistory.setFromUser(msg.getFromUser());
        weixinHistory.setRequestType(msg.getEventKey());
        msg = getTextResponseMsg(msg, content);
        weixinHistory.setResponse(msg.toString());
        user.setLastQueryTime(new Date());
        user.setLastQueryType(mType);
        
        try {
            weixinUserService.addHistory(weixinHistory);
            weixinUserService.updateEntity(user);
        } catch (Exception e) {
            log.info("保存查询日志失败！", e);
        }
        return msg;
    }

    /**
     * Rewrites msg in place as a plain text reply with funcFlag "0".
     */
    private WeixinRequestMsg getTextResponseMsg(WeixinRequestMsg msg, String content){
        msg.setContent(content);
        msg.setFuncFlag("0");
        msg.setMsgType(MsgType.TEXT.getName());
        return msg;
    }

    /**
     * Swaps sender and receiver in place, so a message from openId A to account B becomes a reply
     * from B to A.
     */
    @Override
    public WeixinRequestMsg getResponseMsg(WeixinRequestMsg msg){
        String from = msg.getFromUser();
        msg.setFromUser(msg.getToUser());
        msg.setToUser(from);
        return msg;
    }
    
    /**
     * Same OAuth authorize link as BIND_URL, but read from properties on each call and redirecting
     * to weixin_host plus the given path, for example "/action/valentine/make".
     */
    private String getAccreditUrl(String redirectUri){
        return new StringBuilder(PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/oauth2/authorize?appid=")
        .append(PropertyConfigurer.getString("appId", ""))
        .append("&redirect_uri=")
        .append(PropertyConfigurer.getString("weixin_host", ""))
        .append(redirectUri)
        .append("&response_type=code&scope=snsapi_base&state=128#wechat_redirect").toString();
    }
    
}
