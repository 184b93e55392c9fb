/*
 * Builds WeChat reply messages for a CRM. From an incoming message and the sender's bound user, it
 * either sends a link to bind an account, runs a keyword search and formats the hits as reply
 * text, or returns null so that no reply is sent. dealByQueryType routes on the last query type to
 * the customer, contact or visit-report search, and any other type gets the rate-limited
 * unknown-message reply. A customer search with no hits falls back to a contact search, then to a
 * not-found text. Each search writes its text into the same WeixinRequestMsg it was given; image
 * messages are queued on a thread pool.
 */
package com.belvinex.saas.crm.service;

import com.appleframework.cache.core.CacheManager;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.model.CustomerReport;
import com.belvinex.biz.crm.model.weixin.MsgType;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IWReturnMsgService;
import com.belvinex.biz.crm.service.IWimageService;
import com.belvinex.biz.crm.util.CommonUtil;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;
import com.belvinex.saas.crm.common.weixin.bo.WeixinParameter;
import com.belvinex.saas.crm.vo.WUserExt;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 微信交互服务
 * @ClassName         : WeixinInteractiveService.java
 */
@Service("weixinInteractiveService")
public class WeixinInteractiveService{
	
	private  Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Resource
	private ICustomerService customerService;
	
	@Resource
	private IContactsService contactsService;
	
	@Resource
	private ICommunicationService communicationService;
	
	@Resource
	private IWimageService imageService;
	
	/**
	 * Keyed by the sender id, this holds the time of the last unknown-message reply to that
	 * sender; here only dealTextMsg reads and writes it.
	 */
	@Resource
	private CacheManager cacheManager;
	
	/**
	 * Runs card recognition on pool threads, so dealIMAGEMsg returns before recognition finishes.
	 */
	@Resource
	private ThreadPoolTaskExecutor taskExecutorScanCard;
	
	/**
	 * Supplies the reply template stored under the type "unknown".
	 */
	@Resource
	private IWReturnMsgService wreturnMsgService;

	
	
	/**
	 * 未绑定用户返回绑定内容
	 * @param msg
	 * @return
	 */
	public WeixinRequestMsg returnUnbindMsg(WeixinRequestMsg msg){
		// The base URL falls back to the public WeChat open host when the property is unset; appId
		// and weixin_host fall back to empty strings.
		String weixinUrl = PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/oauth2/authorize?appid=";
		// After authorization, WeChat redirects to /login on weixin_host with path /user/toBind,
		// using scope snsapi_base and the fixed state 128.
		String path_unbind = new StringBuilder(weixinUrl)
		.append(PropertyConfigurer.getString("appId","")).append("&redirect_uri=")
		.append(PropertyConfigurer.getString("weixin_host","")).append("/login?path=/user/toBind")
		.append("&response_type=code&scope=snsapi_base&state=128#wechat_redirect").toString();
		// The incoming msg is changed in place and returned, so its sender fields carry into the
		// reply.
		msg.setContent("请先完成<a href='"+path_unbind+"'>账号绑定</a>才能使用该服务。");
		msg.setMsgType(MsgType.TEXT.getName());
		return msg;
	}
	
	
	/**
	 * 处理未识别的消息
	 * @param msg
	 * @param wuserExt
	 * @return 如果返回null暂不回复消息
	 * @throws Exception 
	 */
	public  WeixinRequestMsg dealTextMsg(WeixinRequestMsg msg,WUserExt wuserExt) throws Exception{
		//距上次自动回复未超过设定的分钟数则不再回复
		Date invidMsgTime = cacheManager.get(msg.getFromUser(), Date.class);
		// Minutes to stay silent after an unknown-message reply; the default is 5.
		int unResponseTime = PropertyConfigurer.getInteger("weixin.unresponse.time",5);
		// A reply is sent when nothing is cached, or when the last time plus the window is now or
		// past; with 5 minutes, a reply stamped at time t blocks until t + 300000 ms.
		if(null == invidMsgTime 
				|| invidMsgTime.getTime() + 1000*60*unResponseTime - new Date().getTime()<=0){
			// The time is stamped before the reply is built, so the next message inside the window
			// gets null.
			cacheManager.set(msg.getFromUser(), new Date());
			String response = wreturnMsgService.findReturnMsgByType("unknown");
			msg.setContent(CommonUtil.buildContentByTemplate(response, null));
			return msg;
		}else{
			// Null tells the caller to send no reply.
			return null;
		}
	}
	/**
	 * 处理名片消息
	 * @param msg
	 * @param wuserExt
	 * @return
	 * @throws Exception
	 */
	public  WeixinRequestMsg dealIMAGEMsg(final WeixinRequestMsg msg,final WUserExt wuserExt) throws Exception{
		// Unbound senders get the binding link instead of card recognition.
		if(wuserExt==null
				||wuserExt.getUser()==null){
			return returnUnbindMsg(msg);
		}
		// This catch only sees failures to submit the task, such as the executor rejecting it;
		// errors inside doProccess occur on the pool thread and never reach it.
		try {
			//添加异步处理任务
			taskExecutorScanCard.execute(new Runnable() {
				@Override
				public void run() {
					// The worker gets the same msg and wuserExt objects that this method's caller
					// holds.
					ScanCardProccess.doProccess(msg, wuserExt);
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("识别名片发生异常："+e.getMessage());
			// The exception message is shown to the user in the reply text.
			msg.setContent("识别名片发生异常，请稍后再试。异常消息："+e.getMessage());
			msg.setMsgType(MsgType.TEXT.getName());
			return msg;
		}
		// Null means no immediate reply once the task is queued.
		return null;
	}
	
	
	/**
	 * 根据最后一次查询类型决定查询内容
	 * @param lastQueryType
	 * @param msg
	 * @param wuserExt
	 * @return
	 * @throws Exception 
	 */
	public  WeixinRequestMsg dealByQueryType(String lastQueryType,WeixinRequestMsg msg,WUserExt wuserExt) throws Exception{
		// The parameter is built even when wuserExt is null, leaving user and wuser unset; only
		// the fallback branch accepts that.
		WeixinParameter param = new WeixinParameter();
		if(wuserExt!=null){
			param.setWuser(wuserExt.getWuser());
			param.setUser(wuserExt.getUser());
		}
		param.setWeixinRequestMsg(msg);
		// Each known query type needs a bound user before it searches.
		if("kh".equals(lastQueryType)){
			if(wuserExt==null
				||wuserExt.getUser()==null){
				return returnUnbindMsg(msg);
			}
			msg = findCustomerByUserId(param);
		}else if("comm".equals(lastQueryType)){
			if(wuserExt==null
					||wuserExt.getUser()==null){
				return returnUnbindMsg(msg);
			}
			msg = findCommunicationByUserId(param);
		}else if("lx".equals(lastQueryType)){
			if(wuserExt==null
					||wuserExt.getUser()==null){
				return returnUnbindMsg(msg);
			}
			msg = findContactsByUserId(param);
		}else{
			// Any other type, including null, goes to dealTextMsg and may therefore yield null.
			msg =dealTextMsg(msg, wuserExt);
		}
		return msg;
	}
	
	
	/**
	 * 查询客户并返回客户内容
	 * @param parameter
	 * @return
	 * @throws InterruptedException 
	 */
	public WeixinRequestMsg findCustomerByUserId(WeixinParameter parameter) throws InterruptedException{
		BUser user = parameter.getUser();
		WeixinRequestMsg msg = parameter.getWeixinRequestMsg();
		log.info(msg.getContent());
		StringBuilder str = new StringBuilder();
		String searchName="";
		// Null or empty content is searched as the empty string.
		if(!StringUtils.isEmpty(msg.getContent())){
			searchName = msg.getContent();
		}
		// Page 1 with 7 rows.
		Pagination page = new Pagination(1, 7);//查7个，超过7个则提醒输入更准确的名称
		page = customerService.findCustomerForWechat(user, page, searchName);
		List<CustomerReport> customers = (List<CustomerReport>) page.getList();
		int index = 0;
		// Exactly one hit shows that customer's details plus their contacts.
		if(null!=customers&&customers.size()==1){//当返回一条记录，显示此客户信息
			str.append("["+searchName+"]相关的客户信息：\n");
			CustomerReport customerReport = customers.get(0);
			str.append("客户:").append("<a href='"+PropertyConfigurer.getString("weixin_host")+"/push/info?type=customer&dataId="+customerReport.getCustomerId()+"'>").append(customerReport.getCustomerName()).append("</a>\n");
			str.append("标签:").append(stringConvert(customerReport.getTags())).append("\n");
			str.append("电话:").append(stringConvert(customerReport.getPhone())).append("\n");
			str.append("地址:").append(stringConvert(customerReport.getAddress())).append("\n\n");
			//查找联系人
			Pagination pageContacts = new Pagination(1, 15);
			// The first page of up to 15 contacts for this customer, with null passed as the name
			// argument.
			pageContacts = contactsService.findByCustomerAndName(user, customerReport.getCustomerId(), null, pageContacts);
			List<CContacts> contactsList = (List<CContacts>) pageContacts.getList();
			if(null!=contactsList&&contactsList.size()>0){//有联系人则逐个列出
				str.append("联系人信息：\n");
				for(index = 0;index<contactsList.size();index++){
					CContacts contact = contactsList.get(index);
					str.append("姓名:").append(contact.getName()).append("\n");
					str.append("部门:").append(stringConvert(contact.getDepartment())).append("\n");
					str.append("职位:").append(stringConvert(contact.getPosition())).append("\n");
					str.append("手机:").append(stringConvert(contact.getMobile())).append("\n");
					str.append("电话:").append(stringConvert(contact.getPhone())).append("\n");
					str.append("邮箱:").append(stringConvert(contact.getEmail())).append("\n\n");
				}
			}else{
				str.append("无联系人信息\n\n");
			}
			msg.setContent(str.toString());
		}else if(null!=customers&&customers.size()>1){
			str.append("查询到["+searchName+"]相关客户有").append(page.getTotalCount()).append("个，请输入更精确的名称查找。\n\n");
			for (CustomerReport customerReport : customers) {
				str.append(customerReport.getCustomerName()).append("\n");
			}
			if(page.getTotalCount()>7){
				str.append("...\n");
			}
			msg.setContent(str.toString());
		}else{
			//当客户没查到，则查找联系人
			msg = findContactsInCustQuery(parameter);
		}
		//如果什么内容都没有
		if(null==msg){
			msg = parameter.getWeixinRequestMsg();
			str.append("没有查找到["+searchName+"]相关的客户或联系人").append("\n");
			// The hint is added for keywords longer than 6 characters.
			if(searchName.length()>6){
				str.append(" ----也许你输入的查找关键字太长，反而没有匹配到\n");
			}
			msg.setContent(str.toString());
		}
		// The source footer with saas.host is appended to every outcome, including not-found.
		msg.setContent(msg.getContent()+"\n\n查询结果来自赤狐CRM："+PropertyConfigurer.getString("saas.host")+"\n");
		return msg;
	}
	
	/**
	 * 客户查询匹配不到转入联系人查询
	 * @param parameter
	 * @return 没有匹配到联系人时返回null
	 */
	public WeixinRequestMsg findContactsInCustQuery(WeixinParameter parameter){
		BUser user = parameter.getUser();
		WeixinRequestMsg msg = parameter.getWeixinRequestMsg();
		log.info(msg.getContent());
		StringBuilder str = new StringBuilder();
		String searchName="";
		if(!StringUtils.isEmpty(msg.getContent())){
			searchName = msg.getContent();
		}
		// At most three contacts are requested, matching the three shown.
		Pagination page = new Pagination(1, 3);
		page = contactsService.findContactsForWechat(user, page, searchName);
		List<CustomerContacts> contacts = (List<CustomerContacts>) page.getList();
		log.info(contacts.size()+"");
		int index = 0;
		if(contacts.size()>0){
			str.append("查找到["+searchName+"]相关的联系人如下：\n\n");
			for (index = 0; index < contacts.size(); index++) {
				// The index guard still caps the output at three if the service returns more rows.
				if(index<=2){
					CustomerContacts con = contacts.get(index);
					str.append("姓名:").append(stringConvert(con.getName())).append("\n");
					str.append("公司:").append(stringConvert(con.getCustomerName())).append("\n");
					str.append("部门:").append(stringConvert(con.getDepartment())).append("\n");
					str.append("职位:").append(stringConvert(con.getPosition())).append("\n");
					str.append("手机:").append(stringConvert(con.getMobile())).append("\n");
					str.append("电话:").append(stringConvert(con.getPhone())).append("\n");
					str.append("邮箱:").append(stringConvert(con.getEmail())).append("\n");
					str.append("标签:").append(stringConvert(con.getTags())).append("\n\n");
				}
			}
			if(page.getTotalCount()>3){
				// Counts the matches beyond the three shown.
				str.append("相关联系人还有").append(page.getTotalCount()-3).append("个未显示。\n");
			}
			msg.setContent(str.toString());
			return msg;
		}
		// Null tells findCustomerByUserId that no contact matched.
		return null;
	}
	
	/**
	 * 根据用户id按姓名查询联系人
	 * @param parameter
	 * @return
	 */
	public WeixinRequestMsg findContactsByUserId(WeixinParameter parameter){
		BUser user = parameter.getUser();
		WeixinRequestMsg msg = parameter.getWeixinRequestMsg();
		log.info(msg.getContent());
		StringBuilder str = new StringBuilder();
		String searchName="";
		if(!StringUtils.isEmpty(msg.getContent())){
			searchName = msg.getContent();
		}
		// Page 1 with 3 rows.
		Pagination page = new Pagination(1, 3);
		page = contactsService.findAllContactsByName(user, page, searchName);
		List<CContacts> contacts = (List<CContacts>) page.getList();
		log.info(contacts.size()+"");
		int index = 0;
		if(contacts.size()>0){
			str.append("查找到["+msg.getContent()+"]相关的联系人如下：\n\n");
			for (index = 0; index < contacts.size(); index++) {
				if(index<=2){
					CContacts con = contacts.get(index);
					str.append("姓名:").append(stringConvert(con.getName())).append("\n");
					str.append("公司:").append(stringConvert(con.getCustomerName())).append("\n");
					str.append("部门:").append(stringConvert(con.getDepartment())).append("\n");
					str.append("职位:").append(stringConvert(con.getPosition())).append("\n");
					str.append("手机:").append(stringConvert(con.getMobile())).append("\n");
					str.append("电话:").append(stringConvert(con.getPhone())).append("\n");
					str.append("邮箱:").append(stringConvert(con.getEmail())).append("\n\n");
				}
			}
			// The overflow count here comes from the returned list's size, not the total count; a
			// list of 5 shows three and reports 2 more.
			if(contacts.size()>3){
				str.append("相关联系人还有").append(contacts.size()-3).append("个未显示。\n");
			}
			
		}else{
			str.append("没有查找到["+msg.getContent()+"]相关的联系人").append("\n");
			// The length threshold for the hint is 5 here, against 6 in the customer search.
			if(msg.getContent().length()>5){
				str.append(" ----也许你输入的查找关键字太长，反而没有匹配到\n");
			}
		}
		// Unlike findContactsInCustQuery, this always returns msg, with either results or a
		// not-found text.
		msg.setContent(str.toString());
		return msg;
	}
	
	
	/**
	 * 根据用户id查询拜访报告
	 * @param parameter
	 * @return
	 */
	public WeixinRequestMsg findCommunicationByUserId(WeixinParameter parameter){
		BUser user = parameter.getUser();
		WeixinRequestMsg msg = parameter.getWeixinRequestMsg();
		log.info(msg.getContent());
		StringBuilder str = new StringBuilder();
		String searchName="";
		if(!StringUtils.isEmpty(msg.getContent())){
			searchName = msg.getContent();
		}
		// Page 1 with 10 rows.
		Pagination page = new Pagination(1, 10);
		page = communicationService.findAllCommunicationByName(user, page, searchName);
		List<CCommunication> communications = (List<CCommunication>) page.getList();
		if(communications.size()>0){
			// A single hit replies with only a link to its detail page, titled by its theme.
			if(communications.size()==1){
				str.append("<a href='"+PropertyConfigurer.getString("weixin_host")+"/h5/communication/detail?communicationId="+communications.get(0).getId()+"'>");
				str.append(("戳我查看["+communications.get(0).getTheme()+"]详情")).append("</a>\n");
			}else{
				// A total above 10 asks for a more precise keyword, while still listing the rows
				// on this page.
				if(page.getTotalCount()>10){
					str.append("查询["+msg.getContent()+"]找到超过10条拜访报告，若下方没有您需要的结果请您补充查询词"+"\n");
				}else{
					str.append("查询["+msg.getContent()+"]，找到如下拜访报告"+"\n\n");
				}
				for (int i = 0; i < communications.size(); i++) {
					CCommunication communication = communications.get(i);
					str.append("<a href='"+PropertyConfigurer.getString("weixin_host")+"/h5/communication/detail?communicationId="+communication.getId()+"'>");
					// Entries are numbered from 1 in page order.
					str.append((i+1)+"、");
					str.append(stringConvert(communication.getTheme())).append("</a>\n");
				}
			}
		}else{
			str.append("没有查找到["+msg.getContent()+"]相关的拜访报告").append("\n");
			if(msg.getContent().length()>5){
				str.append(" ----也许你输入的查找关键字太长，反而没有匹配到\n");
			}
		}
		msg.setContent(str.toString());
		return msg;
	}
	
	/**
	 * Null or empty becomes "-", and values over 200 characters are cut to 200 plus "..."; a
	 * 250-character address shows its first 200 characters and "...".
	 */
	private String stringConvert(String value){
		if(StringUtils.isEmpty(value)){
			return "-";
		}else if(value.length()>200){
			return value.substring(0, 200)+"...";
		}else{
			return value;
		}
	}
	
}
