/*
 * Looks up a team's roles by company id: the default role, the department-manager role, or all of
 * them.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.BRole;

import java.util.List;

/**
 * 团队的角色：部门主管和普通成员
 */
public interface IRoleService {

	BRole getDefaultRole(String companyId);

	BRole getDeptManagerRole(String companyId);

	List<BRole> findCompanyRole(String companyId);
}
