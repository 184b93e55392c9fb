/*
 * Supplies the data behind push messages: fetches a contact, customer, communication, opportunity
 * or service record by id, and checks whether a user may open a record of a given type. Each
 * getter returns null for an empty id and otherwise delegates to the module's service without a
 * permission check. haveRight dispatches on the type key, returns false for unknown types, and
 * turns a ServiceException into false; comment calls pass straight to the communication service.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CommunicationComment;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CCommunicationComment;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IOpportunityService;
import com.belvinex.biz.crm.service.IPushDataService;
import com.belvinex.biz.crm.service.IServiceService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("pushDataService")
public class PushDataServiceImpl extends BaseServiceImpl<CContacts> implements IPushDataService {

	@Resource
	private IContactsService contactsService;

	@Resource
	private ICustomerService customerService;

	@Resource
	private ICommunicationService communicationService;

	@Resource
	private IOpportunityService opportunityService;

	@Resource
	private IServiceService serviceService;

	public PushDataServiceImpl() {
		super(CContacts.class, "contacts_id");
	}

	@Override
	public CContacts getContactsById(String contactsId) {
		return StringUtils.isEmpty(contactsId) ? null : contactsService.getEntityById(contactsId);
	}

	@Override
	public CCustomer getCustomerDetailById(String customerId) {
		return StringUtils.isEmpty(customerId) ? null : customerService.getEntityById(customerId);
	}

	@Override
	public CCommunication getCommunicationById(String communicationId) {
		return StringUtils.isEmpty(communicationId) ? null : communicationService.getEntityById(communicationId);
	}

	@Override
	public COpportunity getOpportunityById(String opportunityId) {
		return StringUtils.isEmpty(opportunityId) ? null : opportunityService.getEntityById(opportunityId);
	}

	@Override
	public CService getServiceById(String serviceId) {
		return StringUtils.isEmpty(serviceId) ? null : serviceService.getEntityById(serviceId);
	}

	@Override
	public boolean haveRight(String type, String id, BUser user) {
		// A null user or empty id is denied before any query.
		if (user == null || StringUtils.isEmpty(id)) {
			return false;
		}
		try {
			if ("contacts".equals(type)) {
				List<Object> args = new ArrayList<Object>();
				// Contacts are checked inline with the same visibility rule on charge_user_id and
				// the contacts module's share subquery; the id binds after the values
				// visibleCondition adds.
				String sql = "SELECT COUNT(*) FROM c_contacts WHERE " + visibleCondition(user, "charge_user_id", "contacts_id", ContactsServiceImpl.SHARE_SQL,
						args) + " AND contacts_id = ?";
				args.add(id);
				return jdbcTemplate.queryForObject(sql, Integer.class, args.toArray()) > 0;
			} else if ("customer".equals(type)) {
				return customerService.haveRight(user, id);
			} else if ("communication".equals(type)) {
				return communicationService.haveRight(user, id);
			} else if ("opportunity".equals(type)) {
				// An opportunity is allowed when the visibility lookup returns a row.
				return opportunityService.getByUserAndId(user, id) != null;
			} else if ("service".equals(type)) {
				// Service records use the look-right check, which takes only the user id.
				return serviceService.haveLookRight(user.getUserId(), id);
			}
		} catch (ServiceException e) {
			// 记录或用户不存在
			return false;
		}
		// Unknown type keys are denied.
		return false;
	}

	@Override
	public List<CommunicationComment> findComment(BUser user, String communicationId) {
		return communicationService.findComment(user, communicationId);
	}

	@Override
	public void addComment(BUser user, CCommunicationComment comment) {
		communicationService.addComment(user, comment);
	}
}
