/*
 * Reads and acts on crawl results stored in c_crawle_result, each found on behalf of one customer
 * (for_customer_id). The finder attaches an is_push flag telling whether any push references the
 * result, which lets the push service pick unpushed results. The count feeds the crawler's sort
 * numbers. saveToCustomer turns a result into a real customer, and also a contact when a contact
 * name exists, for a user who received a push for that customer.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCrawleResult;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICrawleResultService;
import com.belvinex.biz.crm.service.ICustomerService;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("crawleResultService")
public class CrawleResultServiceImpl extends BaseServiceImpl<CCrawleResult> implements ICrawleResultService {

	@Resource
	private ICustomerService customerService;

	@Resource
	private IContactsService contactsService;

	public CrawleResultServiceImpl() {
		super(CCrawleResult.class, "result_id");
	}

	@Override
	public List<CrawleResultVO> findByForCustomerId(String forCustomerId) {
		// is_push is computed per row with EXISTS and mapped onto CrawleResultVO by column name;
		// deleted results are left out, and sort_no gives the crawl order.
		return jdbcTemplate.query("SELECT r.*, EXISTS (SELECT 1 FROM c_customer_push p WHERE p.result_id = r.result_id) AS is_push"
				+ " FROM c_crawle_result r WHERE r.for_customer_id = ? AND r.is_delete = FALSE ORDER BY r.sort_no",
				new BeanPropertyRowMapper<CrawleResultVO>(CrawleResultVO.class), forCustomerId);
	}

	@Override
	public int countByForCustomerId(String forCustomerId) {
		// Unlike the other queries this count includes deleted rows, so soft-deleted results keep
		// their place in the numbering the crawler continues from.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_crawle_result WHERE for_customer_id = ?", Integer.class, forCustomerId);
	}

	@Override
	public boolean isExistResult(String forCustomerId, String customerName) {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_crawle_result WHERE for_customer_id = ? AND customer_name = ? AND is_delete = FALSE",
				Integer.class, forCustomerId, customerName) > 0;
	}

	@Override
	@Transactional(rollbackFor = ServiceException.class)
	public void saveToCustomer(BUser user, String resultId) throws ServiceException {
		CCrawleResult result = getEntityById(resultId);
		// The user must have received at least one push for the result's customer; a missing or
		// deleted result, a null user or no such push all raise NO_RIGHT before anything is
		// created.
		if (result == null || Boolean.TRUE.equals(result.getIsDelete()) || user == null
				|| jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_customer_push WHERE for_customer_id = ? AND for_user_id = ?",
						Integer.class, result.getForCustomerId(), user.getUserId()) == 0) {
			throw new ServiceException("NO_RIGHT", "你无权操作该数据");
		}
		CCustomer customer = new CCustomer();
		customer.setCustomerName(result.getCustomerName());
		customer.setPhone(result.getPhone());
		customer.setAddress(result.getAddress());
		customer.setCreateType("PUSH");
		// The returned customer is kept because its customerId is needed to link the contact.
		customer = customerService.createCustomer(user, customer);
		// The contact is created in the same transaction, so a ServiceException there rolls back
		// the customer created above.
		if (StringUtils.isNotBlank(result.getContactsName())) {
			CContacts contacts = new CContacts();
			contacts.setCustomerId(customer.getCustomerId());
			contacts.setName(result.getContactsName());
			contacts.setPhone(result.getPhone());
			contacts.setCreateType("PUSH");
			contactsService.createContacts(user, contacts);
		}
	}
}
