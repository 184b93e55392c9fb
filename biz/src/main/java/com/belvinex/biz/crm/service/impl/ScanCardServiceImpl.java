package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.IScanCardService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("scanCardService")
public class ScanCardServiceImpl extends BaseServiceImpl<CContacts> implements IScanCardService {

	public ScanCardServiceImpl() {
		super(CContacts.class, "contacts_id");
	}

	@Override
	@Transactional(rollbackFor = ServiceException.class)
	public void addCard(CCustomer customer, CContacts contacts, BUser user) throws ServiceException {
		if (StringUtils.isBlank(contacts.getName())) {
			throw new ServiceException("NO_NAME", "名片没有识别出姓名");
		}
		if (customer != null && StringUtils.isNotBlank(customer.getCustomerName())) {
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
}
