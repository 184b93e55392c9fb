/*
 * Serves the /card endpoints for a contact's business card. It can export chosen contacts as a
 * vCard file, show or edit a card with a QR code of its vCard, update or delete the card, and
 * manage contact tags. Most handlers take the current user from getCurrentUser and check rights
 * through pushDataService.haveRight for "customer" and "contacts" before calling scanCardService.
 * A card page needs the contact to exist and have a customer id, the customer to exist, and
 * neither record to be flagged deleted; a failed check leads to the push/del_notice view. Edit,
 * delete and tag handlers return Message JSON bodies rather than views.
 */
package com.belvinex.saas.crm.web;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CardMessage;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CContactsTag;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.IContactsTagService;
import com.belvinex.biz.crm.service.IContactsUserTagService;
import com.belvinex.biz.crm.service.IPushDataService;
import com.belvinex.biz.crm.service.IScanCardService;
import com.belvinex.biz.crm.util.QRUtil;
import com.belvinex.saas.crm.card.VcfCardUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.annotation.Resource;

import org.jgroups.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/card")
public class VcfCardController extends BaseController{
	
	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Resource
	private IScanCardService scanCardService;
	@Resource
	private IPushDataService pushDataService;
	@Resource
	private IContactsService contactsService;
	@Resource
	private IContactsTagService contactsTagService;
	@Resource
	private IContactsUserTagService contactsUserTagService;

	/**
	 * Exports the given contact ids as one .vcf attachment. Every id must pass the "contacts"
	 * right check, and a single failure ends the whole request with a null body. The file is named
	 * after the first contact that findByContactsIds returns, so ids ["a","b"] give a file named
	 * after whichever contact comes first in that list.
	 */
	@RequestMapping("/download")
	public ResponseEntity<byte[]> downLoad(String id[]){
		if (id != null && id.length != 0) {
			for (String contactsId : id) {
				if (!pushDataService.haveRight("contacts", contactsId, getCurrentUser())) {
					return null;
				}
			}
			List<CContacts> list = contactsService.findByContactsIds(id);

			if (list != null && list.size() != 0) {
				byte [] dataByte = VcfCardUtil.contactsToVcf(list);
				String name = list.get(0).getName();
				String fileName = name + ".vcf";
				try {
					// The UTF-8 bytes are reinterpreted as ISO-8859-1 chars so that a non-ASCII
					// name reaches the header byte for byte. If the encoding is unavailable, the
					// plain name is kept.
					fileName = new String(fileName.getBytes("UTF-8"),"iso-8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setContentDispositionFormData("attachment", fileName);
				headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);

				// The response has status 201 and carries the vCard bytes as an octet stream.
				return new ResponseEntity<byte[]>(dataByte, headers, HttpStatus.CREATED); 
			}
		}
		return null;
	}

	/**
	 * Renders card/cardInfo only when both records exist, neither is deleted, and the user holds
	 * rights on both. A missing or empty customer id, a missing customer, or a deleted record
	 * leads to push/del_notice. A failed right check leads to common/error with a no-permission
	 * message.
	 */
	@RequestMapping("/toCardInfo")
	public String cardInfo(Model model,String imgUrl,String contactsId){
		BUser current_User = getCurrentUser();
		CContacts contacts = pushDataService.getContactsById(contactsId);
		if (contacts != null) {
			String customerId = contacts.getCustomerId();
			if(StringUtils.isEmpty(customerId)){
				return "push/del_notice";
			}

			CCustomer customer = pushDataService.getCustomerDetailById(customerId);
			if(customer != null){
				if(customer.getIsDelete() || contacts.getIsDelete()){
					return "push/del_notice";
				} 

				boolean haveCustomerRight = pushDataService.haveRight("customer", customerId, current_User);
				boolean haveContactsRight = pushDataService.haveRight("contacts", contactsId, current_User);
				if (haveCustomerRight && haveContactsRight) {
					// The QR image is written to the qr_image_path directory under a random UUID
					// name, and the page links it through /resources/images/ with the same name,
					// so that directory must be the one served at that URL. A ServiceException is
					// only logged, and the page still renders without the imgUrl attribute.
					try {
						String vcard = VcfCardUtil.contactsToVcf(contacts,customer);
						String id = UUID.randomUUID().toString();
						String imageDir = PropertyConfigurer.getString("qr_image_path", "");
						String qrImgpath =  imageDir + "/" + id + ".jpg";
						QRUtil.encode(vcard, 20, 20, qrImgpath);
						model.addAttribute("imgUrl", "/resources/images/" + id + ".jpg");
					} catch (ServiceException e) {
						log.error(e.getMessage());
					}
					CardMessage cardMsg = scanCardService.transferToCard(customer, contacts);
					// The imgUrl request parameter goes onto the card message and is separate from
					// the QR imgUrl attribute in the model.
					cardMsg.setImgUrl(imgUrl);
					model.addAttribute("cardMsg", cardMsg);
					return "card/cardInfo";
				}
				
				model.addAttribute("msg", "你没有权限查看该名片");
				return "common/error";
			}
			return "push/del_notice";
		}
		return "push/del_notice";
	}

	
	/**
	 * Runs the same checks as cardInfo, except that only a null customer id goes straight to
	 * del_notice. An empty id goes on to the customer lookup, and a null result from that lookup
	 * also leads there. No QR image is built here.
	 */
	@RequestMapping("/toEditCard")
	public String toEditCard(Model model,String imgUrl,String contactsId){
		BUser current_User = getCurrentUser();
		CContacts contacts = pushDataService.getContactsById(contactsId);
		if (contacts != null) {
			String customerId = contacts.getCustomerId();
			if(customerId == null){
				return "push/del_notice";
			}

			CCustomer customer = pushDataService.getCustomerDetailById(customerId);
			if(customer != null){
				if(customer.getIsDelete() || contacts.getIsDelete()){
					return "push/del_notice";
				}

				boolean haveCustomerRight = pushDataService.haveRight("customer", customerId, current_User);
				boolean haveContactsRight = pushDataService.haveRight("contacts", contactsId, current_User);
				if (haveCustomerRight && haveContactsRight) {
					CardMessage cardMsg = scanCardService.transferToCard(customer, contacts);
					cardMsg.setImgUrl(imgUrl);
					model.addAttribute("cardMsg", cardMsg);
					return "card/editCard";
				}
				model.addAttribute("msg", "你没有权限编辑该名片");
				return "common/error";
			}
			return "push/del_notice";
		}
		return "push/del_notice";
	}


	@RequestMapping("/editCard")
	@ResponseBody
	public Message editCard(CardMessage card){
		//判断姓名、公司是否为空值
		BUser current_User = getCurrentUser();
		// The checks run in order: contact name, company name, then at least one non-blank number
		// across mobiles and phones. The first failure returns its message. For example, mobiles
		// [" "] with phones ["010"] passes, because only the trimmed phone is non-empty.
		if(StringUtils.isEmpty(card.getContactsName())){
			return Message.error("姓名不能为空");
		}
		if(StringUtils.isEmpty(card.getCustomerName())){
			return Message.error("公司不能为空");
		}
		boolean telExistFlag = false;
		if(card.getMobiles() != null && card.getMobiles().size()>0){
			for (String mobile : card.getMobiles()) {
				if(!StringUtils.isEmpty(mobile.trim())){
					telExistFlag = true;
				}
			}
		}
		if(card.getPhones() != null && card.getPhones().size()>0){
			for (String phone : card.getPhones()) {
				if(!StringUtils.isEmpty(phone.trim())){
					telExistFlag = true;
				}
			}
		}
		if(!telExistFlag)
			return Message.error("电话不能为空");
		CCustomer customer = pushDataService.getCustomerDetailById(card.getCustomerId());
		CContacts contacts = pushDataService.getContactsById(card.getContactsId());
		// Both records must still exist, or the body is the error "deleted". An AppleException
		// with code NO_RIGHT passes its own message to the client; any other code is logged and
		// reported as a generic update failure.
		if (customer != null && contacts != null) {
			try {
				scanCardService.updateCard(card,current_User);
			} catch (AppleException e) {
				if ("NO_RIGHT".equals(e.getCode())) {
					return Message.error(e.getMessage());
				}
				log.error(e.getMessage());
				return Message.error("修改名片失败");
			} 
			return Message.success("修改名片成功");
		}
		
		return Message.error("deleted");
	}


	@RequestMapping("/delCard")
	@ResponseBody
	public Message delCard(String customerId,String contactsId){
		BUser current_User = getCurrentUser();
		CCustomer customer = pushDataService.getCustomerDetailById(customerId);
		CContacts contacts = pushDataService.getContactsById(contactsId);
		if (customer != null && contacts != null) {
			try {
				scanCardService.delCard(customerId,contactsId,current_User);
			} catch (AppleException e) {
				if ("NO_RIGHT".equals(e.getCode())) {
					return Message.error(e.getMessage());
				}
				log.error(e.getMessage());
				return Message.error("删除名片失败");
			} 
			return Message.success("删除名片成功");
		}
		return Message.error("名片不存在");
	}

	@RequestMapping("/remind")
	public String toRemindPage(Model model,String contactsId){
		model.addAttribute("contactsId", contactsId);
		return "card/remind";
	}

	@RequestMapping("/findAllTag")
	@ResponseBody
	public Message findAllTag(){
		BUser current_User = getCurrentUser();
		List<String> tags = contactsTagService.findAllTag(current_User);
		return Message.success("success", tags);
	}

	@RequestMapping("/findContactsTag")
	@ResponseBody
	public Message findContactsTag(String dataId){
		List<String> contactsTags = contactsTagService.findContactsTag(dataId);
		return Message.success("success", contactsTags);
	}

	@RequestMapping("/deleteContactsTag")
	@ResponseBody
	public Message deleteContactsTag(String dataId,String tag){
		contactsTagService.deleteContactsTag(getCurrentUser(),dataId,tag);
		return Message.success("删除标签成功");
	}

	@RequestMapping("/addContactsTag")
	@ResponseBody
	public Message addContactsTag(String dataId,String tag){
		BUser current_User = getCurrentUser();
		try {
			CContactsTag contactsTag = new CContactsTag();
			contactsTag.setContactsId(dataId);
			contactsTag.setTag(tag);
			contactsTagService.addContactsTag(current_User,contactsTag);
		} catch (AppleException e) {
			if(e.getCode().equals("WRONG_PARAM")){
				return Message.error(e.getMessage());
			}else if(e.getCode().equals("EXISTS")){
				return Message.error(e.getMessage());
			}
			return Message.error(e.getMessage());
		}
		return Message.success("添加标签【"+tag+"】成功");
	}

	@RequestMapping("/deleteTag")
	@ResponseBody
	public Message deleteTag(String tag){
		BUser current_User = getCurrentUser();
		contactsTagService.deleteTag(current_User,tag);
		//删除个人mytag的关联
		contactsUserTagService.deleteByTag(current_User.getUserId(),tag);
		return Message.success("删除标签【"+tag+"】成功");
	}
	
	
}
