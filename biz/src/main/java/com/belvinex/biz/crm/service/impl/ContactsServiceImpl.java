package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.service.IContactsService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service("contactsService")
public class ContactsServiceImpl extends BaseServiceImpl<CContacts> implements IContactsService {

	/** 用户参与的联系人 */
	static final String SHARE_SQL = "SELECT contacts_id FROM c_contacts_share WHERE user_id = ?";

	public ContactsServiceImpl() {
		super(CContacts.class, "contacts_id");
	}

	/**
	 * 用户可见的联系人的条件
	 */
	String visible(BUser user, List<Object> args) {
		return visibleCondition(user, "charge_user_id", "contacts_id", SHARE_SQL, args);
	}

	@Override
	public List<CContacts> findByCustomer(String customerId) {
		return query("SELECT * FROM c_contacts WHERE customer_id = ? AND is_delete = FALSE ORDER BY create_time", customerId);
	}

	/**
	 * 拜访报告的联系人编号以逗号分隔存放在 c_communication.contacts_id
	 */
	@Override
	public List<CContacts> findByComm(String commId) {
		return query("SELECT c.* FROM c_contacts c JOIN c_communication m ON CONCAT(',', m.contacts_id, ',') LIKE CONCAT('%,', c.contacts_id, ',%')"
				+ " WHERE m.id = ? AND c.is_delete = FALSE ORDER BY c.create_time", commId);
	}

	@Override
	public Pagination findByCustomerAndName(BUser user, String customerId, String name, Pagination page) {
		if (name == null) {
			return findPage(page, "SELECT * FROM c_contacts WHERE customer_id = ? AND is_delete = FALSE ORDER BY create_time", customerId);
		}
		return findPage(page, "SELECT * FROM c_contacts WHERE customer_id = ? AND is_delete = FALSE AND name LIKE ? ORDER BY create_time",
				customerId, "%" + name + "%");
	}

	@Override
	public Pagination findContactsForWechat(BUser user, Pagination page, String name) {
		return findPage(page, CustomerContacts.class, name, user);
	}

	@Override
	public Pagination findAllContactsByName(BUser user, Pagination page, String name) {
		return findPage(page, CContacts.class, name, user);
	}

	private <E> Pagination findPage(Pagination page, Class<E> rowClass, String name, BUser user) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_contacts WHERE " + visible(user, args) + " AND name LIKE ? ORDER BY create_time DESC";
		args.add("%" + name + "%");
		return findPage(page, rowClass, sql, args.toArray());
	}
}
