/*
 * Provides each company's roles, creating the default member role and the department manager role
 * by name the first time they are looked up.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BRole;
import com.belvinex.biz.crm.service.IRoleService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("roleService")
public class RoleServiceImpl extends BaseServiceImpl<BRole> implements IRoleService {

	private static final String DEFAULT_ROLE = "普通成员";

	private static final String DEPT_MANAGER_ROLE = "部门主管";

	public RoleServiceImpl() {
		super(BRole.class, "role_id");
	}

	@Override
	public BRole getDefaultRole(String companyId) {
		return getRole(companyId, DEFAULT_ROLE);
	}

	@Override
	public BRole getDeptManagerRole(String companyId) {
		return getRole(companyId, DEPT_MANAGER_ROLE);
	}

	@Override
	public List<BRole> findCompanyRole(String companyId) {
		// These calls are made for their side effect: both built-in roles exist before the list is
		// read.
		getDefaultRole(companyId);
		getDeptManagerRole(companyId);
		return query("SELECT * FROM b_role WHERE company_id = ? ORDER BY role_name", companyId);
	}

	/**
	 * 团队的角色，第一次用到时建立
	 */
	private synchronized BRole getRole(String companyId, String roleName) {
		// synchronized serializes the lookup and the create on this bean, so concurrent calls
		// through it don't add the same role twice; a role matches on exact company id and name.
		List<BRole> list = query("SELECT * FROM b_role WHERE company_id = ? AND role_name = ?", companyId, roleName);
		if (!list.isEmpty()) {
			return list.get(0);
		}
		BRole role = new BRole();
		role.setCompanyId(companyId);
		role.setRoleName(roleName);
		addEntity(role);
		return role;
	}
}
