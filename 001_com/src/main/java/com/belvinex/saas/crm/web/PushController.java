/*
 * Handles push-notification settings and the pages opened from pushed items. Per-user settings are
 * listed and toggled, a type string plus data id routes to the matching detail view, and scanned
 * business cards pairing a customer with a contact can be shown, edited or deleted. Detail and
 * card pages follow a fixed order: load the records, send missing or deleted ones to
 * push/del_notice, then ask pushDataService.haveRight for the current user before rendering. Card
 * edits and deletes go to the scan card service, whose AppleException code NO_RIGHT is passed
 * through while other failures are logged and replaced by a generic message.
 */
package com.belvinex.saas.crm.web;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.model.CardMessage;
import com.belvinex.biz.crm.model.CommunicationComment;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CCommunicationComment;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.WPushSetting;
import com.belvinex.biz.crm.service.IPushDataService;
import com.belvinex.biz.crm.service.IPushSettingService;
import com.belvinex.biz.crm.service.IScanCardService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinPushService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/push")
public class PushController extends BaseController {
	private Logger log=LoggerFactory.getLogger(getClass());
	
	@Autowired
	private IPushSettingService pushSettingService;
	@Autowired
	protected IUserService userService;
	@Resource
	private IScanCardService scanCardService;
	@Autowired
	private IPushDataService pushDataService;
	@Resource
	private IWeixinPushService pushService;
	
	/** 推送设置页面
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/setting")
	public String setting(Model model) throws Exception {
		BUser current_User = getCurrentUser();
		// updateSetting reads the same findByUserId list, so the entries shown here are the ones a
		// later toggle can change.
		List<WPushSetting> settingList=pushSettingService.findByUserId(current_User.getUserId());
		log.debug("settingList size:{}",settingList.size());
		model.addAttribute("settingList", settingList);
		return "push/pushSetting";
	}
	
	
	/** 修改、保存推送设置
	 * @param pushTypeId
	 * @param id
	 * @param typeName
	 * @param open
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/updateSetting")
	@ResponseBody
	public Message updateSetting(String pushTypeId,String id,String typeName,String open) throws Exception {
		BUser current_User = getCurrentUser();
		// A missing open flag means enabling; below, any value other than exactly N turns pushing
		// on, so n or off also enable it.
		if(StringUtils.isEmpty(open))
			open="Y";
		
		try {
			List<WPushSetting> settingList=pushSettingService.findByUserId(current_User.getUserId());
			// Only entries whose pushTypeId equals the request parameter are changed; if none
			// match, nothing is saved and success is still returned.
			for(WPushSetting wPushSetting:settingList){
				if(wPushSetting.getPushTypeId().equals(pushTypeId)){
					wPushSetting.setIsPush(!open.equals("N"));
					// An entry without an id is completed with type name, owner and creation time
					// and inserted; one with an id is updated in place.
					if(StringUtils.isEmpty(wPushSetting.getId())){
						wPushSetting.setTypeName(typeName);
						wPushSetting.setUserId(current_User.getUserId());
						wPushSetting.setCreateTime(new Date());
						pushSettingService.addEntity(wPushSetting);
					}else{
						pushSettingService.updateEntity(wPushSetting);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			return Message.error("系统错误");
		}
		// String.valueOf makes a null typeName print as null instead of throwing.
		return Message.success(new StringBuilder(String.valueOf(typeName)).append("推送设置，设定成功").toString());
	}
	
	
	/** 获取详情
	 * @param model
	 * @param type
	 * @param dataId
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/info")
	public String info(Model model,String type,String dataId) throws Exception {
		BUser current_User = getCurrentUser();
		// Each branch repeats one shape for its entity kind: fetch by dataId, send a null result
		// to del_notice, show the no-right message when haveRight fails for that kind's name,
		// otherwise put the record in the model as obj for that kind's template.
		if("contacts".equals(type)){
			CContacts obj=pushDataService.getContactsById(dataId);
			if(obj!=null){
				boolean result = pushDataService.haveRight("contacts",dataId,current_User);
				if(result){
					model.addAttribute("obj", obj);
					return "push/contactsInfo";
				}else{
					model.addAttribute("msg", "你无权查看该信息");
					return "common/error";
				}
			}else{
				return "push/del_notice";
			}
		}else if("customer".equals(type)){
			CCustomer obj=pushDataService.getCustomerDetailById(dataId);
			if(obj!=null){
				boolean result = pushDataService.haveRight("customer",dataId,current_User);
				if(result){
					model.addAttribute("obj", obj);
					return "push/customerInfo";
				}else{
					model.addAttribute("msg", "你无权查看该信息");
					return "common/error";
				}
			}else{
				return "push/del_notice";
			}
		}else if("communication".equals(type)){
			CCommunication obj=pushDataService.getCommunicationById(dataId);
			if(obj!=null){
				boolean result = pushDataService.haveRight("communication",dataId,current_User);
				if(result){
					model.addAttribute("obj", obj);
					//沟通的评论列表
					List<CommunicationComment> commentList=pushDataService.findComment(current_User,dataId);
					model.addAttribute("commentList", commentList);
					model.addAttribute("curUser", current_User);
					return "push/communicationInfo";
				}else{
					model.addAttribute("msg", "你无权查看该信息");
					return "common/error";
				}
			}else{
				return "push/del_notice";
			}
		}else if("opportunity".equals(type)){
			COpportunity obj=pushDataService.getOpportunityById(dataId);
			if(obj!=null){
				boolean result = pushDataService.haveRight("opportunity",dataId,current_User);
				if(result){
					model.addAttribute("obj", obj);
					return "push/opportunityInfo";
				}else{
					model.addAttribute("msg", "你无权查看该信息");
					return "common/error";
				}
			}else{
				return "push/del_notice";
			}
		}else if("service".equals(type)){
			CService obj=pushDataService.getServiceById(dataId);
			if(obj!=null){
				boolean result = pushDataService.haveRight("service",dataId,current_User);
				if(result){
					model.addAttribute("obj", obj);
					return "push/serviceInfo";
				}else{
					model.addAttribute("msg", "你无权查看该信息");
					return "common/error";
				}
			}else{
				return "push/del_notice";
			}
		}else return "push/pushInfo";
	}
	
	
	/**
	 * add Comment
	 * @param comment
	 * @return
	 */
	@RequestMapping("/addComment")
	@ResponseBody
	public Message addComment(CCommunicationComment comment) {
		BUser curUser = getCurrentUser();
		// The result of addComment is not checked; the response is success unless the call throws.
		pushDataService.addComment(curUser, comment);
		return Message.success("success");
	}
	
	
	/** 扫描名片显示名片详情
	 * @param model
	 * @param imgUrl
	 * @param customerId
	 * @param contactsId
	 * @return
	 */
	@RequestMapping("/toCardInfo")
	public String cardInfo(Model model,String imgUrl,String customerId,String contactsId){
		CCustomer customer=pushDataService.getCustomerDetailById(customerId);
		CContacts contacts=pushDataService.getContactsById(contactsId);
		// Both records must exist and neither may be flagged deleted; otherwise the deleted-notice
		// page is shown before any access check.
		if(customer!=null && contacts!=null){
			if(customer.getIsDelete() || contacts.getIsDelete()){
				return "push/del_notice";
			}
		}else{
			return "push/del_notice";
		}
		// The user needs rights to both the customer and the contact; failing either one shows the
		// error page.
		if(!pushDataService.haveRight("customer",customerId,getCurrentUser()) || !pushDataService.haveRight("contacts",contactsId,getCurrentUser())){
			model.addAttribute("msg", "你无权查看该信息");
			return "common/error";
		}
		// The image URL comes from the request and is set on the card built from the two records.
		CardMessage cardMsg=scanCardService.transferToCard(customer, contacts);
		cardMsg.setImgUrl(imgUrl);
		model.addAttribute("cardMsg", cardMsg);
		return "card/cardInfo";
	}
	
	/**转到名片修改页面
	 * @param model
	 * @param imgUrl
	 * @param customerId
	 * @param contactsId
	 * @return
	 */
	@RequestMapping("/toEditCard")
	public String toEditCard(Model model,String imgUrl,String customerId,String contactsId){
		CCustomer customer=pushDataService.getCustomerDetailById(customerId);
		CContacts contacts=pushDataService.getContactsById(contactsId);
		if(customer!=null && contacts!=null){
			if(customer.getIsDelete() || contacts.getIsDelete()){
				return "push/del_notice";
			}
		}else{
			return "push/del_notice";
		}
		if(!pushDataService.haveRight("customer",customerId,getCurrentUser()) || !pushDataService.haveRight("contacts",contactsId,getCurrentUser())){
			model.addAttribute("msg", "你无权查看该信息");
			return "common/error";
		}
		// Same checks and card building as cardInfo; only the target template differs.
		CardMessage cardMsg=scanCardService.transferToCard(customer, contacts);
		cardMsg.setImgUrl(imgUrl);
		model.addAttribute("cardMsg", cardMsg);
		return "card/editCard";
	}
	
	
	/** 名片修改
	 * @param card
	 * @return
	 */
	@RequestMapping("/editCard")
	@ResponseBody
	public Message editCard(CardMessage card){
		BUser current_User = getCurrentUser();
		if(StringUtils.isEmpty(card.getContactsName())){
			return Message.error("姓名不能为空");
		}
		if(StringUtils.isEmpty(card.getCustomerName())){
			return Message.error("公司不能为空");
		}
		// Mobiles must be a non-null, non-empty list with at least one entry that is not blank
		// after trimming; e.g. [" ", ""] is rejected while [" ", "123"] passes.
		if(card.getMobiles()==null)
			return Message.error("电话不能为空");
		if(card.getMobiles().size()<=0)
			return Message.error("电话不能为空");
		
		// flag stays true only while every trimmed number is empty.
		boolean flag=true;
		for(String mobile:card.getMobiles()){
			if(!StringUtils.isEmpty(mobile.trim())){
				flag=false;
			}
		}
		if(flag)
			return Message.error("电话不能为空");
		
		// Existence is checked again at submit time, so a card whose customer or contact is gone
		// yields the short error text deleted.
		CCustomer customer=pushDataService.getCustomerDetailById(card.getCustomerId());
		CContacts contacts=pushDataService.getContactsById(card.getContactsId());
		if(customer==null || contacts==null)
			return Message.error("deleted");
		
		try {
			scanCardService.updateCard(card, current_User);
		} catch (AppleException e) {
			// NO_RIGHT errors keep the service's message for the user; other codes are logged
			// without a stack trace and reported generically.
			if("NO_RIGHT".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			log.error(e.getMessage());
			return Message.error("修改名片失败");
		}
		return Message.success("修改名片成功");
	}
	
	
	/** 删除名片
	 * @param customerId
	 * @param contactsId
	 * @return
	 */
	@RequestMapping("/delCard")
	@ResponseBody
	public Message delCard(String customerId,String contactsId){
		BUser current_User = getCurrentUser();
		CCustomer customer=pushDataService.getCustomerDetailById(customerId);
		CContacts contacts=pushDataService.getContactsById(contactsId);
		// Either record missing ends the request before the service is called.
		if(customer ==null || contacts==null)
			return Message.error("名片不存在");
		
		try {
			scanCardService.delCard(customerId, contactsId, current_User);
		} catch (AppleException e) {
			if("NO_RIGHT".equals(e.getCode())){
				return Message.error(e.getMessage());
			}
			log.error(e.getMessage());
			return Message.error("删除名片失败");
		}
		
		return Message.success("删除名片成功");
	}
	
}
