/*
 * Manages a company's department tree in b_department. Reads share one SELECT that joins each
 * department to its parent to get the parent's name, and getDeptTree walks the parent links to
 * collect a subtree. Each write method first requires an admin, then loads the department through
 * getDepartment, which also serves as an existence check scoped to the company.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BDepartment;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IDepartmentService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("departmentService")
public class DepartmentServiceImpl extends BaseServiceImpl<BDepartment> implements IDepartmentService {

	/**
	 * The LEFT JOIN keeps top-level departments, which have no parent, with a null
	 * parent_dept_name.
	 */
	private static final String SELECT = "SELECT d.*, p.dept_name AS parent_dept_name FROM b_department d"
			+ " LEFT JOIN b_department p ON p.dept_id = d.parent_dept_id";

	public DepartmentServiceImpl() {
		super(BDepartment.class, "dept_id");
	}

	@Override
	public List<BDepartment> getDeptTree(String companyId, String deptId) {
		List<BDepartment> all = query(SELECT + " WHERE d.company_id = ? ORDER BY d.create_time", companyId);
		// With no root given, the whole company list is returned flat.
		if (StringUtils.isEmpty(deptId)) {
			return all;
		}
		List<BDepartment> tree = new ArrayList<BDepartment>();
		List<String> ids = new ArrayList<String>();
		ids.add(deptId);
		// ids works as a queue that grows inside the loop: each pass over all departments adds the
		// one whose id is ids[i] to the result and queues its direct children. For example, with
		// A, its child B and B's child C: pass 0 adds A and queues B, pass 1 adds B and queues C,
		// pass 2 adds C.
		for (int i = 0; i < ids.size(); i++) {
			for (BDepartment dept : all) {
				if (dept.getDeptId().equals(ids.get(i))) {
					tree.add(dept);
				} else if (ids.get(i).equals(dept.getParentDeptId())) {
					ids.add(dept.getDeptId());
				}
			}
		}
		return tree;
	}

	@Override
	public BDepartment addDepartment(BUser user, String parentId, String name) throws ServiceException {
		checkAdmin(user);
		// A parent id must belong to the user's company; otherwise getDepartment throws.
		if (StringUtils.isNotEmpty(parentId)) {
			getDepartment(user, parentId);
		}
		BDepartment dept = new BDepartment();
		dept.setCompanyId(user.getCompanyId());
		dept.setDeptName(name);
		// An empty parent id is stored as null, which makes a top-level department.
		dept.setParentDeptId(StringUtils.isEmpty(parentId) ? null : parentId);
		dept.setCreateTime(new Date());
		addEntity(dept);
		return dept;
	}

	@Override
	public BDepartment editDepartment(BUser user, String id, String name) throws ServiceException {
		checkAdmin(user);
		BDepartment dept = getDepartment(user, id);
		jdbcTemplate.update("UPDATE b_department SET dept_name = ? WHERE dept_id = ?", name, id);
		// Users keep a copy of the department name, so it is updated together with the department.
		jdbcTemplate.update("UPDATE b_user SET department = ? WHERE dept_id = ?", name, id);
		dept.setDeptName(name);
		return dept;
	}

	@Override
	public void delDepartment(BUser user, String id) throws ServiceException {
		checkAdmin(user);
		getDepartment(user, id);
		// Children are counted by parent id alone, and members only if they are not soft-deleted.
		// Either kind blocks the delete.
		Integer children = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_department WHERE parent_dept_id = ?", Integer.class, id);
		Integer members = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE dept_id = ? AND is_delete = FALSE", Integer.class, id);
		if (children > 0 || members > 0) {
			throw new ServiceException("Del_Forbid", "部门下还有子部门或成员，不能删除");
		}
		jdbcTemplate.update("DELETE FROM b_department WHERE dept_id = ?", id);
	}

	private void checkAdmin(BUser user) throws ServiceException {
		if (!user.getIsAdmin()) {
			throw new ServiceException("No_Right", "只有管理员可以管理部门");
		}
	}

	private BDepartment getDepartment(BUser user, String id) throws ServiceException {
		// Filtering by company as well means an id from another company is reported as not found.
		List<BDepartment> list = query(SELECT + " WHERE d.dept_id = ? AND d.company_id = ?", id, user.getCompanyId());
		if (list.isEmpty()) {
			throw new ServiceException("Null_Department", "部门不存在");
		}
		return list.get(0);
	}
}
