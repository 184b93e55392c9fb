/*
 * Manages team members in b_user: registering a new team with its admin, adding members by an
 * admin or by invitation, bulk import, soft deletion, and member searches limited by the caller's
 * rights. Every insert ends in addUser, which links the user to the account with the same area
 * code and mobile or creates one in b_account. Rights follow one rule throughout: an admin reaches
 * the whole company, a department manager reaches users in the department ids findDeptIdsDeep
 * returns, and anyone else only themselves. Import reuses addUserByAdmin per row and reports
 * through a shared progress map.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.UserImportVO;
import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BRole;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.IImportProgressService;
import com.belvinex.biz.crm.service.IRoleService;
import com.belvinex.biz.crm.service.IUserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userService")
public class UserServiceImpl extends BaseServiceImpl<BUser> implements IUserService {

	/**
	 * Role name that, together with a department, marks a user as department manager.
	 */
	private static final String DEPT_MANAGER = "部门主管";

	@Resource
	private IAccountService accountService;

	@Resource
	private IRoleService roleService;

	@Resource
	private IImportProgressService importProgressService;

	public UserServiceImpl() {
		super(BUser.class, "user_id");
	}

	@Override
	public BUser getById(String userId) {
		return getEntityById(userId);
	}

	@Override
	public void update(BUser user) {
		BUser upd = new BUser();
		upd.setUserId(user.getUserId());
		upd.setName(user.getName());
		upd.setEmail(user.getEmail());
		upd.setStatus(user.getStatus());
		if (StringUtils.isNotEmpty(user.getRoleId())) {
			List<String> names = jdbcTemplate.queryForList("SELECT role_name FROM b_role WHERE role_id = ?", String.class, user.getRoleId());
			upd.setRoleId(user.getRoleId());
			upd.setRoleName(names.isEmpty() ? null : names.get(0));
		}
		if (StringUtils.isNotEmpty(user.getDeptId())) {
			List<String> names = jdbcTemplate.queryForList("SELECT dept_name FROM b_department WHERE dept_id = ?", String.class, user.getDeptId());
			upd.setDeptId(user.getDeptId());
			upd.setDepartment(names.isEmpty() ? null : names.get(0));
		}
		updateEntitySelective(upd);
	}

	@Override
	public List<BUser> findVaildUser(String accountId) {
		// Status 2 is the value that registration and admin adds give new users.
		return query("SELECT * FROM b_user WHERE account_id = ? AND status = 2 AND is_delete = FALSE ORDER BY create_time", accountId);
	}

	@Override
	public BUser getLastLoginUser(String accountId) {
		// Most recently logged-in valid user of the account; users who never logged in are
		// skipped.
		return findOne("SELECT * FROM b_user WHERE account_id = ? AND status = 2 AND is_delete = FALSE"
				+ " AND login_time IS NOT NULL ORDER BY login_time DESC LIMIT 1", accountId);
	}

	@Override
	public List<BUser> findCompanyAdminByName(String companyName) {
		return query("SELECT * FROM b_user WHERE company_name = ? AND is_admin = TRUE AND is_delete = FALSE", companyName);
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public BUser registerByPC(Map<String, Object> paraMap) throws AppleException {
		return register(paraMap, "PC_REG");
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public BUser registerByH5(Map<String, Object> paraMap) throws AppleException {
		return register(paraMap, "H5_REG");
	}

	/**
	 * 注册团队：建团队及其管理员
	 */
	private BUser register(Map<String, Object> paraMap, String source) throws AppleException {
		String companyName = (String) paraMap.get("COMPANYNAME");
		if (!findCompanyAdminByName(companyName).isEmpty()) {
			throw new ServiceException("COMPANY_EXISTS", "团队名称【" + companyName + "】已被注册");
		}
		BUser user = new BUser();
		user.setCompanyId(newId());
		user.setCompanyName(companyName);
		user.setName((String) paraMap.get("USERNAME"));
		user.setCode((String) paraMap.get("CODE"));
		user.setMobile((String) paraMap.get("MOBILE"));
		user.setEmail((String) paraMap.get("EMAIL"));
		user.setIsAdmin(true);
		user.setStatus(2);
		user.setSource(source);
		return addUser(user);
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public BUser registerByWeixin(Map<String, Object> paraMap) throws AppleException {
		return register(paraMap, "WECHAT_REG");
	}

	@Override
	public BUser getByMobile(String code, String mobile, String companyId) {
		return findOne("SELECT * FROM b_user WHERE code = ? AND mobile = ? AND company_id = ? AND is_delete = FALSE", code, mobile, companyId);
	}

	@Override
	public List<BUser> findCompanyAllUser(String companyId) {
		return query("SELECT * FROM b_user WHERE company_id = ? AND is_delete = FALSE ORDER BY create_time", companyId);
	}

	@Override
	public List<BUser> findByDeptIdDeep(String userId) {
		BUser user = getEntityById(userId);
		if (user == null || StringUtils.isEmpty(user.getDeptId())) {
			return new ArrayList<BUser>();
		}
		List<String> deptIds = findDeptIdsDeep(user.getDeptId());
		return query("SELECT * FROM b_user WHERE is_delete = FALSE AND dept_id IN (" + marks(deptIds.size()) + ") ORDER BY create_time",
				deptIds.toArray());
	}

	@Override
	public boolean isSubordinate(String managerId, String userId) {
		// Linear search over the manager's department users.
		for (BUser user : findByDeptIdDeep(managerId)) {
			if (user.getUserId().equals(userId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public BUser addInviteUser(BUser user, BUser inviter) throws AppleException {
		// Checks against the company already set on the user and saves the user as given.
		checkRepeat(user.getCompanyId(), user.getCode(), user.getMobile());
		return addUser(user);
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public BUser addUserByAdmin(BUser user, BUser admin) throws AppleException {
		// The member joins the admin's company whatever company the input names, and the repeat
		// check uses that company too.
		checkRepeat(admin.getCompanyId(), user.getCode(), user.getMobile());
		BUser add = new BUser();
		add.setCompanyId(admin.getCompanyId());
		add.setCompanyName(admin.getCompanyName());
		add.setName(user.getName());
		add.setCode(user.getCode());
		add.setMobile(user.getMobile());
		add.setEmail(user.getEmail());
		add.setIsAdmin(false);
		add.setStatus(2);
		add.setSource("ADMIN_ADD");
		BRole role = roleService.getDefaultRole(admin.getCompanyId());
		// The default role stays unless the requested role id belongs to this company.
		for (BRole companyRole : roleService.findCompanyRole(admin.getCompanyId())) {
			if (companyRole.getRoleId().equals(user.getRoleId())) {
				role = companyRole;
			}
		}
		add.setRoleId(role.getRoleId());
		add.setRoleName(role.getRoleName());
		// The user's department is used, else the admin's, and it is kept only when it exists in
		// the admin's company.
		String deptId = StringUtils.isEmpty(user.getDeptId()) ? admin.getDeptId() : user.getDeptId();
		if (StringUtils.isNotEmpty(deptId)) {
			List<String> names = jdbcTemplate.queryForList("SELECT dept_name FROM b_department WHERE dept_id = ? AND company_id = ?",
					String.class, deptId, admin.getCompanyId());
			if (!names.isEmpty()) {
				add.setDeptId(deptId);
				add.setDepartment(names.get(0));
			}
		}
		return addUser(add);
	}

	private void checkRepeat(String companyId, String code, String mobile) throws AppleException {
		// Rejects a code and mobile pair already used by a non-deleted member of the company.
		Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE company_id = ? AND code = ? AND mobile = ? AND is_delete = FALSE",
				Integer.class, companyId, code, mobile);
		if (count > 0) {
			throw new ServiceException("REPEAT", "手机号已在团队中");
		}
	}

	/**
	 * 保存新用户，手机号没有账号时新建账号
	 */
	private BUser addUser(BUser user) {
		// Accounts are keyed by code and mobile only, so an existing one is reused across teams;
		// otherwise a new b_account row with a fresh id is written first.
		BAccount account = accountService.getByMobile(user.getCode(), user.getMobile());
		if (account == null) {
			account = new BAccount();
			account.setAccountId(newId());
			jdbcTemplate.update("INSERT INTO b_account (account_id, code, mobile) VALUES (?, ?, ?)", account.getAccountId(),
					user.getCode(), user.getMobile());
		}
		user.setAccountId(account.getAccountId());
		user.setIsDelete(false);
		user.setCreateTime(new Date());
		addEntity(user);
		return user;
	}

	@Override
	public Pagination findByName(String keyword, String companyId, Pagination page) {
		return findUsers(page, keyword, "company_id = ?", companyId);
	}

	@Override
	public Pagination findByNameWithRight(String keyword, BUser user, Pagination page) {
		// An ordinary member gets a page holding only themselves, with total 1, whatever the
		// keyword or page size.
		if (user.getIsAdmin()) {
			return findByName(keyword, user.getCompanyId(), page);
		}
		if (isDeptManager(user)) {
			List<String> deptIds = findDeptIdsDeep(user.getDeptId());
			return findUsers(page, keyword, "dept_id IN (" + marks(deptIds.size()) + ")", deptIds.toArray());
		}
		page.setTotalCount(1);
		page.setList(Arrays.asList(user));
		return page;
	}

	@Override
	public Pagination findByNameAndCustomer(String keyword, String companyId, Pagination page, String[] customerIds) {
		return findNotShared(page, keyword, companyId, "c_customer_share", "customer_id", customerIds);
	}

	@Override
	public Pagination findByNameAndContacts(String keyword, String companyId, Pagination page, String[] contactsIds) {
		return findNotShared(page, keyword, companyId, "c_contacts_share", "contacts_id", contactsIds);
	}

	@Override
	public Pagination findByNameAndOpportunity(String keyword, String companyId, Pagination page, String[] opportunityIds) {
		return findNotShared(page, keyword, companyId, "c_opportunity_share", "opportunity_id", opportunityIds);
	}

	@Override
	public Pagination findByNameAndService(Pagination page, String keyword, String companyId, String[] serviceIds) {
		return findNotShared(page, keyword, companyId, "c_service_share", "service_id", serviceIds);
	}

	private Pagination findNotShared(Pagination page, String keyword, String companyId, String shareTable, String dataColumn, String[] dataIds) {
		// Company id comes first, then the data ids for the IN list, and findUsers appends the
		// keyword last; users already in the share table for any of the ids are left out.
		List<Object> args = new ArrayList<Object>();
		args.add(companyId);
		args.addAll(Arrays.asList(dataIds));
		return findUsers(page, keyword, "company_id = ? AND user_id NOT IN (SELECT user_id FROM " + shareTable + " WHERE " + dataColumn
				+ " IN (" + marks(dataIds.length) + "))", args.toArray());
	}

	/**
	 * 按条件和姓名关键字分页查询未删除的成员
	 */
	private Pagination findUsers(Pagination page, String keyword, String condition, Object... conditionArgs) {
		// The condition's arguments come first and the keyword pattern last, matching where each
		// placeholder sits in the SQL.
		List<Object> args = new ArrayList<Object>(Arrays.asList(conditionArgs));
		String sql = "SELECT * FROM b_user WHERE is_delete = FALSE AND " + condition;
		if (StringUtils.isNotEmpty(keyword)) {
			sql += " AND name LIKE ?";
			args.add("%" + keyword + "%");
		}
		return findPage(page, sql + " ORDER BY create_time", args.toArray());
	}

	@Override
	public List<BUser> findByCommunication(BUser user, String commId) {
		return query("SELECT u.* FROM b_user u JOIN c_communication_share s ON s.user_id = u.user_id"
				+ " WHERE s.communication_id = ? AND u.company_id = ? AND u.is_delete = FALSE", commId, user.getCompanyId());
	}

	@Override
	public Pagination findBySendEmail(Pagination page, BUser user, String keyword) {
		String sql = "SELECT * FROM b_user WHERE is_delete = FALSE AND company_id = ? AND email IS NOT NULL AND email <> ''";
		// A blank keyword lists every member with an email; otherwise the trimmed keyword matches
		// name or email.
		if (StringUtils.isBlank(keyword)) {
			return findPage(page, sql + " ORDER BY create_time", user.getCompanyId());
		}
		String like = "%" + keyword.trim() + "%";
		return findPage(page, sql + " AND (name LIKE ? OR email LIKE ?) ORDER BY create_time", user.getCompanyId(), like, like);
	}

	@Override
	public List<BUser> findManager(BUser user) {
		// Other users with the manager role in the same department are preferred; when there are
		// none, or the user has no department, the company's other admins are returned.
		if (StringUtils.isNotEmpty(user.getDeptId())) {
			List<BUser> managers = query("SELECT * FROM b_user WHERE dept_id = ? AND role_name = ? AND user_id <> ? AND is_delete = FALSE",
					user.getDeptId(), DEPT_MANAGER, user.getUserId());
			if (!managers.isEmpty()) {
				return managers;
			}
		}
		return query("SELECT * FROM b_user WHERE company_id = ? AND is_admin = TRUE AND user_id <> ? AND is_delete = FALSE",
				user.getCompanyId(), user.getUserId());
	}

	@Override
	public boolean haveEditRight(String userId, BUser user) {
		// False for a null or unknown id or a user of another company; admins may edit anyone in
		// their company, and managers only users whose department is among the ids findDeptIdsDeep
		// returns for their own.
		BUser edited = userId == null ? null : getEntityById(userId);
		if (edited == null || !edited.getCompanyId().equals(user.getCompanyId())) {
			return false;
		}
		if (user.getIsAdmin()) {
			return true;
		}
		return isDeptManager(user) && edited.getDeptId() != null && findDeptIdsDeep(user.getDeptId()).contains(edited.getDeptId());
	}

	@Override
	public boolean haveLookRight(BUser user) {
		return user.getIsAdmin() || isDeptManager(user);
	}

	@Override
	public boolean isDeptManager(BUser user) {
		return DEPT_MANAGER.equals(user.getRoleName()) && StringUtils.isNotEmpty(user.getDeptId());
	}

	@Override
	public Pagination findByDeptDeep(Pagination page, String deptId) {
		List<String> deptIds = findDeptIdsDeep(deptId);
		return findUsers(page, null, "dept_id IN (" + marks(deptIds.size()) + ")", deptIds.toArray());
	}

	@Override
	public Pagination findByCompany(Pagination page, BUser user) throws ServiceException {
		// Users who are neither admin nor department manager get a No_Right ServiceException.
		if (user.getIsAdmin()) {
			return findByName(null, user.getCompanyId(), page);
		}
		if (isDeptManager(user)) {
			return findByDeptDeep(page, user.getDeptId());
		}
		throw new ServiceException("No_Right", "用户权限不足");
	}

	@Override
	public List<BUser> findAll(BUser user) {
		if (user.getIsAdmin()) {
			return findCompanyAllUser(user.getCompanyId());
		}
		if (isDeptManager(user)) {
			// Passes the user id, since findByDeptIdDeep reloads the user to find the department.
			return findByDeptIdDeep(user.getUserId());
		}
		return Collections.singletonList(user);
	}

	@Override
	public boolean deleteBatchUser(List<String> userIdList, BUser user) {
		// Callers can never delete themselves, and every id is checked before any row changes, so
		// one forbidden id leaves all rows untouched.
		if (userIdList.contains(user.getUserId())) {
			return false;
		}
		for (String userId : userIdList) {
			if (!haveEditRight(userId, user)) {
				return false;
			}
		}
		for (String userId : userIdList) {
			jdbcTemplate.update("UPDATE b_user SET is_delete = TRUE WHERE user_id = ?", userId);
		}
		return true;
	}

	@Override
	public void importUser(BUser user, List<UserImportVO> userList, int beginRowNum) {
		// The progress map comes from importProgressService and is filled in place. Readers of the
		// same USER progress therefore see total, errors, current and success change after each
		// row, and see finished at the end.
		Map<String, Object> progress = importProgressService.getProgress("USER", user.getUserId());
		List<String> errors = new ArrayList<String>();
		int success = 0;
		progress.put("total", userList.size());
		progress.put("errors", errors);
		for (int i = 0; i < userList.size(); i++) {
			UserImportVO vo = userList.get(i);
			// Row numbers shown in errors are offset by beginRowNum plus one; with beginRowNum 1
			// the first entry is reported as row 2.
			int rowNum = beginRowNum + i + 1;
			if (StringUtils.isBlank(vo.getName()) || StringUtils.isBlank(vo.getMobile())) {
				errors.add("第" + rowNum + "行：姓名和手机号不能为空");
			} else {
				BUser add = new BUser();
				add.setName(vo.getName().trim());
				// A blank area code defaults to 86 and a leading plus is dropped, so +852 is
				// stored as 852.
				add.setCode(StringUtils.isBlank(vo.getAreaCode()) ? "86" : StringUtils.removeStart(vo.getAreaCode().trim(), "+"));
				add.setMobile(vo.getMobile().trim());
				add.setEmail(vo.getEmail());
				add.setDeptId(findOrAddDept(user.getCompanyId(), vo.getDepartment()));
				add.setRoleId(findRoleId(user.getCompanyId(), vo.getRoleName()));
				// A failing row is recorded as an error and the import moves on to the next.
				try {
					addUserByAdmin(add, user);
					success++;
				} catch (AppleException e) {
					errors.add("第" + rowNum + "行：" + e.getMessage());
				}
			}
			progress.put("current", i + 1);
			progress.put("success", success);
		}
		progress.put("finished", true);
	}

	private String findRoleId(String companyId, String roleName) {
		// Matches the trimmed role name exactly; null makes addUserByAdmin fall back to the
		// default role.
		for (BRole role : roleService.findCompanyRole(companyId)) {
			if (role.getRoleName().equals(StringUtils.trim(roleName))) {
				return role.getRoleId();
			}
		}
		return null;
	}

	/**
	 * 按“上级部门\下级部门”的路径找到部门，没有的部门新建
	 */
	private String findOrAddDept(String companyId, String path) {
		String parentId = null;
		if (StringUtils.isBlank(path)) {
			return null;
		}
		for (String name : path.trim().split("\\\\")) {
			List<String> ids = parentId == null
					? jdbcTemplate.queryForList("SELECT dept_id FROM b_department WHERE company_id = ? AND dept_name = ? AND parent_dept_id IS NULL",
							String.class, companyId, name.trim())
					: jdbcTemplate.queryForList("SELECT dept_id FROM b_department WHERE company_id = ? AND dept_name = ? AND parent_dept_id = ?",
							String.class, companyId, name.trim(), parentId);
			String deptId = ids.isEmpty() ? newId() : ids.get(0);
			if (ids.isEmpty()) {
				jdbcTemplate.update("INSERT INTO b_department (dept_id, company_id, dept_name, parent_dept_id, create_time) VALUES (?, ?, ?, ?, ?)",
						deptId, companyId, name.trim(), parentId, new Date());
			}
			parentId = deptId;
		}
		return parentId;
	}
}
