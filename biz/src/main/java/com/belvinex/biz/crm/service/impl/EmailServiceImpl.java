/*
 * Searches a keyword against the names and email addresses of staff in the user's company and of
 * the contacts the user may see, and returns one page of name/email maps. The count query and the
 * page query reuse the same UNION SQL and the same argument list. Values must therefore be
 * appended in the exact order their placeholders appear.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.service.IEmailService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service("emailService")
public class EmailServiceImpl extends BaseServiceImpl<CContacts> implements IEmailService {

	public EmailServiceImpl() {
		super(CContacts.class, "contacts_id");
	}

	@Override
	public Pagination findByEmail(String keyword, BUser user, Pagination page) {
		List<Object> args = new ArrayList<Object>();
		args.add(user.getCompanyId());
		// A null keyword becomes "%", which matches every name and address; for example, keyword
		// "li" becomes "%li%".
		String like = keyword == null ? "%" : "%" + keyword + "%";
		args.add(like);
		args.add(like);
		// args is passed in at this point so that any values the visibility condition adds fall
		// between the two b_user LIKE values and the two c_contacts LIKE values, matching the
		// placeholder order.
		String contacts = visibleCondition(user, "charge_user_id", "contacts_id", ContactsServiceImpl.SHARE_SQL, args);
		args.add(like);
		args.add(like);
		// UNION rather than UNION ALL collapses identical name/email pairs, so a person stored
		// both as staff and as a contact is listed once and counted once.
		String sql = "SELECT name, email FROM b_user WHERE company_id = ? AND is_delete = FALSE AND email <> '' AND (name LIKE ? OR email LIKE ?)"
				+ " UNION SELECT name, email FROM c_contacts WHERE " + contacts + " AND email <> '' AND (name LIKE ? OR email LIKE ?)";
		// The total is counted before the limit and offset are appended, because the count query
		// has no placeholders for them.
		page.setTotalCount(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + sql + ") t", Long.class, args.toArray()));
		args.add(page.getPageSize());
		// A page number below 1 is treated as 1; for example, pageNo 3 with pageSize 10 gives an
		// offset of 20.
		args.add((Math.max(page.getPageNo(), 1) - 1) * page.getPageSize());
		page.setList(jdbcTemplate.query("SELECT * FROM (" + sql + ") t ORDER BY name LIMIT ? OFFSET ?", new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("name", rs.getString("name"));
				row.put("email", rs.getString("email"));
				return row;
			}
		}, args.toArray()));
		return page;
	}
}
