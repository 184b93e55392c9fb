/*
 * Saves contacts read from scanned business cards and lets the user edit or delete them, linking
 * each contact to a customer of the user's company. addCard finds or creates the customer by exact
 * name, then stores the contact owned by the current user. transferToCard and updateCard convert
 * between the stored comma-separated number fields and the card's number lists. Edit and delete
 * first pass checkCard, which asks IPushDataService for rights on both records and checks that the
 * contact belongs to the customer.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CardMessage;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IPushDataService;
import com.belvinex.biz.crm.service.IScanCardService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("scanCardService")
public class ScanCardServiceImpl extends BaseServiceImpl<CContacts> implements IScanCardService {

	@Resource
	private ICustomerService customerService;

	@Resource
	private IContactsService contactsService;

	@Resource
	private IPushDataService pushDataService;

	public ScanCardServiceImpl() {
		super(CContacts.class, "contacts_id");
	}

	@Override
	@Transactional(rollbackFor = ServiceException.class)
	public void addCard(CCustomer customer, CContacts contacts, BUser user) throws ServiceException {
		// The name check happens before any write, so a card without a name leaves nothing behind;
		// rollbackFor adds ServiceException to the runtime exceptions Spring already rolls back
		// on.
		if (StringUtils.isBlank(contacts.getName())) {
			throw new ServiceException("NO_NAME", "名片没有识别出姓名");
		}
		if (customer != null && StringUtils.isNotBlank(customer.getCustomerName())) {
			// This matches non-deleted customers of the same company by exact name; when several
			// match, the first id returned is reused.
			List<String> ids = jdbcTemplate.queryForList("SELECT customer_id FROM c_customer WHERE company_id = ? AND customer_name = ?"
					+ " AND is_delete = FALSE", String.class, user.getCompanyId(), customer.getCustomerName());
			if (ids.isEmpty()) {
				customer.setCompanyId(user.getCompanyId());
				customer.setChargeUserId(user.getUserId());
				customer.setChargeUserName(user.getName());
				customer.setCreateUserId(user.getUserId());
				customer.setIsDelete(false);
				customer.setCreateTime(new Date());
				insert(customer, "c_customer", "customer_id");
			} else {
				customer.setCustomerId(ids.get(0));
			}
			// This is reached only with a named customer; otherwise the contact is saved without a
			// customer link.
			contacts.setCustomerId(customer.getCustomerId());
			contacts.setCustomerName(customer.getCustomerName());
		}
		contacts.setCompanyId(user.getCompanyId());
		contacts.setChargeUserId(user.getUserId());
		contacts.setChargeUserName(user.getName());
		contacts.setCreateUserId(user.getUserId());
		contacts.setIsDelete(false);
		contacts.setCreateTime(new Date());
		addEntity(contacts);
	}

	@Override
	public CardMessage transferToCard(CCustomer customer, CContacts contacts) {
		CardMessage card = new CardMessage();
		card.setCustomerId(customer.getCustomerId());
		card.setCustomerName(customer.getCustomerName());
		card.setContactsId(contacts.getContactsId());
		card.setContactsName(contacts.getName());
		card.setMobiles(split(contacts.getMobile()));
		card.setPhones(split(contacts.getPhone()));
		return card;
	}

	@Override
	@Transactional(rollbackFor = ServiceException.class)
	public void updateCard(CardMessage card, BUser user) throws ServiceException {
		checkCard(card.getCustomerId(), card.getContactsId(), user, "你没有权限修改该名片");
		CCustomer customer = new CCustomer();
		customer.setCustomerId(card.getCustomerId());
		customer.setCustomerName(card.getCustomerName());
		// The customer is updated first because its returned name and id are used in the statement
		// at the end.
		customer = customerService.updateCustomer(user, customer);
		CContacts contacts = new CContacts();
		contacts.setContactsId(card.getContactsId());
		contacts.setName(card.getContactsName());
		contacts.setMobile(join(card.getMobiles()));
		contacts.setPhone(join(card.getPhones()));
		contactsService.updateContacts(user, contacts);
		// This writes the new customer name into every contact of that customer, not just this
		// one, so their stored customer_name stays in step.
		jdbcTemplate.update("UPDATE c_contacts SET customer_name = ? WHERE customer_id = ?", customer.getCustomerName(), customer.getCustomerId());
	}

	@Override
	public void delCard(String customerId, String contactsId, BUser user) throws ServiceException {
		checkCard(customerId, contactsId, user, "你没有权限删除该名片");
		// Only the contact is deleted; the customer stays.
		contactsService.deleteContacts(user, new String[] { contactsId });
	}

	/**
	 * 用户要有客户和联系人的权限（NO_RIGHT），联系人属于该客户（WRONG_PARAM）
	 */
	private void checkCard(String customerId, String contactsId, BUser user, String message) throws ServiceException {
		if (!pushDataService.haveRight("customer", customerId, user) || !pushDataService.haveRight("contacts", contactsId, user)) {
			throw new ServiceException("NO_RIGHT", message);
		}
		// This runs after the rights check, so a contact the user has no right on reports NO_RIGHT
		// rather than WRONG_PARAM.
		if (!customerId.equals(getEntityById(contactsId).getCustomerId())) {
			throw new ServiceException("WRONG_PARAM", "联系人不是该公司的");
		}
	}

	/**
	 * 逗号分隔的号码
	 */
	private static List<String> split(String numbers) {
		List<String> list = new ArrayList<String>();
		// A null input becomes an empty string, and empty or blank pieces are dropped, so ' 138,
		// ,139 ' gives [138, 139].
		for (String number : StringUtils.split(StringUtils.defaultString(numbers), ',')) {
			if (StringUtils.isNotBlank(number)) {
				list.add(number.trim());
			}
		}
		return list;
	}

	/**
	 * 不为空的号码以逗号连接，没有时为空字符串
	 */
	private static String join(List<String> numbers) {
		List<String> list = new ArrayList<String>();
		if (numbers != null) {
			for (String number : numbers) {
				if (StringUtils.isNotBlank(number)) {
					list.add(number.trim());
				}
			}
		}
		// For example, [' 138 ', '', null, '139'] gives '138,139'.
		return StringUtils.join(list, ",");
	}
}
