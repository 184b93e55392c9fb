/*
 * Maintains the tags attached to customers in c_customer_tag. addCustomerTag checks the tag text,
 * the user's right through the customer service, and duplicates before inserting, then copies the
 * tag into the user's own tag list. Deletion works either per customer or, for one tag name,
 * across every customer the user can see; listings read tags per company or per customer.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomerTag;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.ICustomerTagService;
import com.belvinex.biz.crm.service.ICustomerUserTagService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("customerTagService")
public class CustomerTagServiceImpl extends BaseServiceImpl<CCustomerTag> implements ICustomerTagService {

	@Resource
	private ICustomerService customerService;

	@Resource
	private ICustomerUserTagService customerUserTagService;

	public CustomerTagServiceImpl() {
		super(CCustomerTag.class, "id");
	}

	@Override
	public void addCustomerTag(BUser user, CCustomerTag customerTag) throws AppleException {
		// The tag is trimmed first, so the length limit and the duplicate test apply to the
		// trimmed text. The limit of 50 is counted in Java chars.
		String tag = StringUtils.trimToNull(customerTag.getTag());
		if (tag == null) {
			throw new AppleException("WRONG_PARAM", "标签不能为空");
		}
		if (tag.length() > 50) {
			throw new AppleException("WRONG_PARAM", "标签不能超过50个字");
		}
		if (!customerService.haveRight(user, customerTag.getCustomerId())) {
			throw new AppleException("WRONG_PARAM", "用户权限不足");
		}
		// The duplicate test is exact and per customer, so the same tag on another customer is
		// allowed.
		if (findCustomerTag(customerTag.getCustomerId()).contains(tag)) {
			throw new AppleException("EXISTS", "该客户已有标签【" + tag + "】");
		}
		customerTag.setId(null);
		customerTag.setTag(tag);
		customerTag.setCreateTime(new Date());
		addEntity(customerTag);
		// Checked first because addUserTag rejects a tag the user already has.
		if (!customerUserTagService.findByUser(user).contains(tag)) {
			customerUserTagService.addUserTag(user, tag);
		}
	}

	@Override
	public void deleteCustomerTag(String customerId, String tag) {
		jdbcTemplate.update("DELETE FROM c_customer_tag WHERE customer_id = ? AND tag = ?", customerId, tag);
	}

	@Override
	public void deleteTag(BUser user, String tag) {
		List<Object> args = new ArrayList<Object>();
		// The tag goes into args before visibleCondition adds its own values, because tag = ?
		// comes before the visibility subquery in the statement.
		args.add(tag);
		String visible = visibleCondition(user, "charge_user_id", "customer_id", CustomerServiceImpl.SHARE_SQL, args);
		jdbcTemplate.update("DELETE FROM c_customer_tag WHERE tag = ? AND customer_id IN (SELECT customer_id FROM c_customer WHERE " + visible + ")",
				args.toArray());
	}

	@Override
	public List<String> findAllTag(BUser user) {
		// Covers the whole company, not only the customers the user can see, and skips
		// soft-deleted customers.
		return jdbcTemplate.queryForList("SELECT DISTINCT t.tag FROM c_customer_tag t JOIN c_customer c ON c.customer_id = t.customer_id"
				+ " WHERE c.company_id = ? AND c.is_delete = FALSE ORDER BY t.tag", String.class, user.getCompanyId());
	}

	@Override
	public List<String> findCustomerTag(String customerId) {
		return jdbcTemplate.queryForList("SELECT tag FROM c_customer_tag WHERE customer_id = ? ORDER BY create_time", String.class, customerId);
	}
}
