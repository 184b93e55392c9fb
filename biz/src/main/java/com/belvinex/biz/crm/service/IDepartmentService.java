/*
 * Reads a team's department tree and lets an administrator add, rename or remove departments.
 * Failures surface as ServiceException with the codes named on the type.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BDepartment;
import com.belvinex.biz.crm.pojo.BUser;

import java.util.List;

/**
 * 部门；只有管理员可以修改，错误码 No_Right, Null_Department, Del_Forbid
 */
public interface IDepartmentService {

	/**
	 * 团队的部门，deptId不为空时为该部门及其下级部门
	 */
	List<BDepartment> getDeptTree(String companyId, String deptId);

	/**
	 * parentId names the existing department the new one is placed under.
	 */
	BDepartment addDepartment(BUser user, String parentId, String name) throws ServiceException;

	BDepartment editDepartment(BUser user, String id, String name) throws ServiceException;

	void delDepartment(BUser user, String id) throws ServiceException;
}
