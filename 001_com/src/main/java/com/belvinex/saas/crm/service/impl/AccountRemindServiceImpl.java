/*
 * Decides whether the sender of an incoming Weixin message should get a reminder that their bound
 * account has several valid users, and sends it. userRemind looks up the Weixin user by the
 * sender's open id and skips messages whose content matches the n-plus-four-digits pattern.
 * isRemindUser then checks subscription, binding, a time window since lastQueryTime and the count
 * of valid users on the bound account. weixinPushMsg builds a text with a link to the bind page
 * and sends it through the push service. The throttle timestamp is saved before the message is
 * sent.
 */
package com.belvinex.saas.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.saas.crm.common.util.WeixinAPI;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;
import com.belvinex.saas.crm.interceptor.AccountRemindAspect;
import com.belvinex.saas.crm.service.AccountRemindService;
import com.belvinex.saas.crm.service.IPushMsgService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.jasig.cas.client.util.CommonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("accountRemindService")
public class AccountRemindServiceImpl implements AccountRemindService {
		
	private static Logger logger = LoggerFactory.getLogger(AccountRemindAspect.class);
	
	@Resource
	private IPushMsgService pushMsgService;
	@Resource
	private WeixinAPI weixinAPI;
	@Resource
	private IWeixinUserService weixinUserService;
	@Resource
	private IUserService userService;
	
	@Override
	public void userRemind(WeixinRequestMsg msg) {
		// Messages without a sender are ignored; wu may still be null below, and isRemindUser
		// returns false for it.
		if(!StringUtils.isEmpty(msg.getFromUser())){
			WUser wu = weixinUserService.getUserByOpenId(msg.getFromUser());
			if(!isRemindEvent(msg, wu)){
				return;
			}
			if(isRemindUser(wu)){
				logger.info( new StringBuilder("有多个团队提醒，name=").append(wu.getNickName()).toString());
				weixinPushMsg(wu);
			}
		}
	}
	
	private boolean isRemindEvent(WeixinRequestMsg msg, WUser wuser){
		String content = msg.getContent();
		if(StringUtils.isEmpty(content))
			return true;
		// Example: "n1234" and "N+1234" match and suppress the reminder; "n12345" or "x1234" do
		// not. Empty content counts as a remind event.
		if(content.matches("^[nN]\\+?\\d{4}$")){
			return false;
		}
		return true;
	}
	
	private boolean isRemindUser(WUser wu){
		if(wu == null)
			return false;
		if(!wu.getIsSubscribe() || CommonUtils.isEmpty(wu.getBindUserId())){ // 未关注或未绑定，不提示绑定
			return false;
		}
		// remind_time_out is in minutes, default 60; 60 * 1000 * timeout turns it into
		// milliseconds, e.g. 60 gives 3,600,000.
		Integer timeout = PropertyConfigurer.getInteger("remind_time_out", 60);
		// A null lastQueryTime returns false. Otherwise more than timeout minutes must have
		// passed: with 60, a stamp 61 minutes old qualifies, one exactly 60 minutes old does not.
		if( wu.getLastQueryTime() == null 
			|| ( new Date().getTime() - wu.getLastQueryTime().getTime() <= (60 * 1000 * timeout) ) ){
			return false;
		}else{
			BUser user = userService.getById(wu.getBindUserId());
			if(user != null){
				// The reminder applies only when findVaildUser returns more than one user for the
				// account of the bound user.
				List<BUser> userList = userService.findVaildUser(user.getAccountId());
				if(userList != null && userList.size() > 1){
					// The stamp is saved before returning true, so the window restarts even if the
					// push later fails.
					wu.setLastQueryTime(new Date());
					weixinUserService.updateEntity(wu);
					return true;//如果绑定用户超过一个以上，则提示绑定
					}
			}
		}
		
		return false;
	}
	
	private void weixinPushMsg(WUser wuser){
		try {
			// The bind link is weixin_host plus /user/toBind; an unset host leaves a relative
			// link.
			String bindUrl = new StringBuilder().append(PropertyConfigurer.getString("weixin_host", "")).append("/user/toBind").toString();
			String msg = new StringBuilder("你有多个团队账号，当前微信绑定了【").append(wuser.getBindCompanyName()).append("】").toString();
			msg = new StringBuilder(msg).append(",所有的操作数据都是基于该团队进行。如需更换团队，请点击 <a href='")
									.append(bindUrl).append("'>账号绑定</a>"+"选择团队更换").toString();
			// Any failure is only logged, so userRemind never throws because of the push.
			pushMsgService.sendTextMsgByCustom(weixinAPI.getAccessToken(),msg,wuser.getOpenId());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}
