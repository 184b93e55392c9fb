package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.service.ICommunicationService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service("communicationService")
public class CommunicationServiceImpl extends BaseServiceImpl<CCommunication> implements ICommunicationService {

	public CommunicationServiceImpl() {
		super(CCommunication.class, "id");
	}

	/**
	 * 用户可见的拜访报告（不含草稿）的条件
	 */
	String visible(BUser user, List<Object> args) {
		return visibleCondition(user, "user_id", "id", "SELECT communication_id FROM c_communication_share WHERE user_id = ?", args)
				+ " AND is_draft = FALSE";
	}

	@Override
	public List<CCommunication> findByCustomer(BUser user, String customerId) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_communication WHERE " + visible(user, args) + " AND customer_id = ? ORDER BY comm_time DESC";
		args.add(customerId);
		return query(sql, args.toArray());
	}

	/**
	 * 联系人编号以逗号分隔存放在 contacts_id
	 */
	@Override
	public List<CCommunication> findByContacts(BUser user, String contactsId) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_communication WHERE " + visible(user, args) + " AND CONCAT(',', contacts_id, ',') LIKE ? ORDER BY comm_time DESC";
		args.add("%," + contactsId + ",%");
		return query(sql, args.toArray());
	}

	@Override
	public Pagination findAllCommunicationByName(BUser user, Pagination page, String name) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_communication WHERE " + visible(user, args) + " AND theme LIKE ? ORDER BY create_time DESC";
		args.add("%" + name + "%");
		return findPage(page, sql, args.toArray());
	}

	@Override
	public Pagination findRemaidComm(Pagination page) {
		return findPage(page, "SELECT * FROM c_communication WHERE next_plan_time <= ? AND plan_remaid = FALSE AND is_draft = FALSE"
				+ " AND is_delete = FALSE ORDER BY next_plan_time", new Timestamp(System.currentTimeMillis()));
	}
}
