/*
 * Lists resource customers filtered by the current user's industry and province settings and
 * returns their contacts, masking phones and e-mail for customers the user has not bought. find
 * reads the settings through IResourceSetService and adds one IN filter per non-empty list. It
 * then marks each row as bought when a paid order exists and attaches full or masked contacts to
 * it. getHideInfo and getBuyInfo load one customer and pick masked or full contacts by which
 * method was called; both contact paths go through queryContacts.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.ResourceCustomerVO;
import com.belvinex.biz.crm.model.ResourceSetVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CResourceContacts;
import com.belvinex.biz.crm.pojo.CResourceCustomer;
import com.belvinex.biz.crm.service.IResourceCustomerService;
import com.belvinex.biz.crm.service.IResourceSetService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("resourceCustomerService")
public class ResourceCustomerServiceImpl extends BaseServiceImpl<CResourceCustomer> implements IResourceCustomerService {

	@Resource
	private IResourceSetService resourceSetService;

	public ResourceCustomerServiceImpl() {
		super(CResourceCustomer.class, "res_customer_id");
	}

	@Override
	public Pagination find(BUser user) {
		ResourceSetVO resourceSet = resourceSetService.getByUser(user);
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM c_resource_customer WHERE is_delete = FALSE");
		String[] industryTypes = resourceSet.getNewIndustryTypes();
		// An empty settings array adds no condition, so a user without settings sees every
		// non-deleted resource customer; one argument is added per value, matching the count
		// passed to marks.
		if (industryTypes.length > 0) {
			sql.append(" AND industry_type IN (").append(marks(industryTypes.length)).append(")");
			for (String industryType : industryTypes) {
				args.add(industryType);
			}
		}
		String[] provinces = resourceSet.getNewProvinces();
		if (provinces.length > 0) {
			sql.append(" AND province IN (").append(marks(provinces.length)).append(")");
			for (String province : provinces) {
				args.add(province);
			}
		}
		// This is always the first page of 20 rows, newest first.
		Pagination page = findPage(new Pagination(1L, 20L), ResourceCustomerVO.class, sql.append(" ORDER BY create_time DESC").toString(),
				args.toArray());
		for (Object row : page.getList()) {
			ResourceCustomerVO customer = (ResourceCustomerVO) row;
			// This runs one COUNT per row: any PAID order from this user for this customer counts
			// as bought.
			customer.setIsBuy(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_trade_order WHERE user_id = ? AND res_customer_id = ? AND order_status = 'PAID'",
					Integer.class, user.getUserId(), customer.getResCustomerId()) > 0);
			customer.setContactsList(customer.getIsBuy() ? queryContacts(customer.getResCustomerId()) : findContacts(customer.getResCustomerId()));
		}
		return page;
	}

	@Override
	public List<CResourceContacts> findContacts(String resCustomerId) {
		List<CResourceContacts> list = queryContacts(resCustomerId);
		for (CResourceContacts contacts : list) {
			contacts.setMobile(hide(contacts.getMobile()));
			contacts.setTelephone(hide(contacts.getTelephone()));
			contacts.setEmail(hideEmail(contacts.getEmail()));
		}
		return list;
	}

	@Override
	public ResourceCustomerVO getHideInfo(String resCustomerId) {
		return getInfo(resCustomerId, false);
	}

	@Override
	public ResourceCustomerVO getBuyInfo(String resCustomerId) {
		return getInfo(resCustomerId, true);
	}

	@Override
	public CResourceCustomer getEntityById(String resCustomerId) {
		return findOne("SELECT * FROM c_resource_customer WHERE res_customer_id = ? AND is_delete = FALSE", resCustomerId);
	}

	private ResourceCustomerVO getInfo(String resCustomerId, boolean isBuy) {
		CResourceCustomer customer = getEntityById(resCustomerId);
		if (customer == null) {
			return null;
		}
		ResourceCustomerVO info = new ResourceCustomerVO();
		BeanUtils.copyProperties(customer, info);
		info.setIsBuy(isBuy);
		// The flag and the masking follow the isBuy argument alone; no order lookup happens here.
		info.setContactsList(isBuy ? queryContacts(resCustomerId) : findContacts(resCustomerId));
		return info;
	}

	private List<CResourceContacts> queryContacts(String resCustomerId) {
		return jdbcTemplate.query("SELECT * FROM c_resource_contacts WHERE res_customer_id = ? ORDER BY name",
				new BeanPropertyRowMapper<CResourceContacts>(CResourceContacts.class), resCustomerId);
	}

	/**
	 * 隐藏号码中间的数字：13812345678 → 138****5678，010-62345678 → 010****5678，不到11位的只留最后两位
	 */
	private static String hide(String number) {
		if (StringUtils.isEmpty(number)) {
			return number;
		}
		if (number.length() < 11) {
			// For short values, 1234567 (7 chars) becomes *****67, and a 1- or 2-character value
			// becomes ** so nothing of it shows.
			return number.length() <= 2 ? "**" : StringUtils.repeat("*", number.length() - 2) + number.substring(number.length() - 2);
		}
		// For 11 or more characters, four stars replace the whole middle, so a 12-character value
		// keeps its first 3 and last 4 characters and shrinks to 11.
		return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
	}

	/**
	 * 隐藏邮箱的用户名：zhang@example.com → z***@example.com
	 */
	private static String hideEmail(String email) {
		if (StringUtils.isEmpty(email)) {
			return email;
		}
		int at = email.indexOf('@');
		// When there is no @, or the @ comes first, the result is just ***; for example
		// @example.com → ***.
		return at <= 0 ? "***" : email.charAt(0) + "***" + email.substring(at);
	}
}
