/*
 * Manages members' yearly targets: listing them for a year by company, by department manager or
 * for one user, listing the years that have targets, and adding, changing, checking and
 * batch-deleting them for one user and year. Writing methods take both the target member and
 * curUser, the acting user.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Target;
import com.belvinex.biz.crm.model.UserTarget;
import com.belvinex.biz.crm.pojo.BUser;

import java.util.List;

/**
 * 成员的年度目标
 */
public interface IUserTargetService {

	Integer getYear();

	Pagination findCompanyTarget(Pagination page, Integer year, String companyId);

	/**
	 * Takes the manager as a BUser rather than an id.
	 */
	Pagination findDeptTarget(Pagination page, Integer year, BUser manager);

	Pagination findUserTarget(Pagination page, Integer year, String userId);

	List<Integer> findTargetYear(String companyId);

	/**
	 * Has the same parameters as changeUserTarget; isExistTargets reports whether the user already
	 * has targets for that year.
	 */
	void addUserTarget(Integer year, BUser user, List<Target> targetList, BUser curUser);

	boolean isExistTargets(String userId, Integer year);

	UserTarget getUserTarget(Integer year, String userId);

	void changeUserTarget(Integer year, BUser user, List<Target> targetList, BUser curUser);

	/**
	 * 删除成员一年的目标，有成员不在修改权限内时不删除并返回false
	 */
	boolean deleteBatchUserTarget(Integer year, List<String> userIdList, BUser curUser);
}
