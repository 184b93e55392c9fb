package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerReport;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.ICustomerService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service("customerService")
public class CustomerServiceImpl extends BaseServiceImpl<CCustomer> implements ICustomerService {

	public CustomerServiceImpl() {
		super(CCustomer.class, "customer_id");
	}

	/**
	 * 用户可见的客户的条件
	 */
	String visible(BUser user, List<Object> args) {
		return visibleCondition(user, "charge_user_id", "customer_id", "SELECT customer_id FROM c_customer_share WHERE user_id = ?", args);
	}

	@Override
	public CCustomer getByUserAndId(BUser user, String customerId) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_customer WHERE " + visible(user, args) + " AND customer_id = ?";
		args.add(customerId);
		return findOne(sql, args.toArray());
	}

	@Override
	public boolean haveRight(BUser user, String customerId) {
		return getByUserAndId(user, customerId) != null;
	}

	@Override
	public Pagination findCustomerForWechat(BUser user, Pagination page, String name) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT customer_id, customer_name, phone, address FROM c_customer WHERE " + visible(user, args) + " AND customer_name LIKE ?"
				+ " ORDER BY create_time DESC";
		args.add("%" + name + "%");
		return findPage(page, CustomerReport.class, sql, args.toArray());
	}
}
