/*
 * Admin-side queries over every registered user, paged or as a full list, plus saving the admin
 * note kept for each user.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.TeamUserVO;
import com.belvinex.biz.crm.pojo.AdminExtUser;

import java.util.List;
import java.util.Map;

/**
 * 全部注册的用户
 */
public interface ITeamService {

	/**
	 * 条件：companyName（模糊）、startTime/endTime（注册日期yyyy-MM-dd，含）、hasWeixin、hasCustomer（true/false）
	 */
	Pagination findAllUser(Map<String, Object> param, Pagination page);

	/**
	 * Takes the same filter keys as the paged overload but returns every matching row.
	 */
	List<TeamUserVO> findAllUser(Map<String, Object> param);

	/**
	 * 保存用户的后台备注（每个用户一条）
	 */
	AdminExtUser updateExtUser(AdminExtUser adminExtUser);
}
