/*
 * Declares team member operations: lookup by id, account, mobile or team; registration from PC,
 * mobile page and WeChat; invitation, admin add, Excel import and batch delete; and paged member
 * pickers filtered by name, rights or existing participation. The comments give rights one shape:
 * admins cover the whole team, department managers their department and its sub-departments, and
 * everyone else only themselves. The registration and add methods report duplicates through
 * AppleException error codes.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.UserImportVO;
import com.belvinex.biz.crm.pojo.BUser;

import java.util.List;
import java.util.Map;

public interface IUserService {

	BUser getEntityById(String userId);

	BUser getById(String userId);

	void updateEntitySelective(BUser user);

	void updateEntity(BUser user);

	/**
	 * 管理员修改成员资料：姓名、邮箱、角色、部门和状态
	 */
	void update(BUser user);

	/**
	 * 账号下启用的用户（每个团队一个）
	 */
	List<BUser> findVaildUser(String accountId);

	/**
	 * 账号下最近一次登录的用户
	 */
	BUser getLastLoginUser(String accountId);

	/**
	 * 团队名称对应的管理员
	 */
	List<BUser> findCompanyAdminByName(String companyName);

	/**
	 * PC注册团队，参数 CODE, COMPANYNAME, MOBILE, USERNAME, EMAIL；团队已存在时错误码 COMPANY_EXISTS
	 */
	BUser registerByPC(Map<String, Object> paraMap) throws AppleException;

	/**
	 * 手机页面注册团队，参数同 registerByPC
	 */
	BUser registerByH5(Map<String, Object> paraMap) throws AppleException;

	/**
	 * 公众号中注册团队，参数同 registerByPC
	 */
	BUser registerByWeixin(Map<String, Object> paraMap) throws AppleException;

	/**
	 * 团队中该手机号的用户，没有时为null
	 */
	BUser getByMobile(String code, String mobile, String companyId);

	/**
	 * 团队的全部成员
	 */
	List<BUser> findCompanyAllUser(String companyId);

	/**
	 * 用户所在部门及其下级部门的成员
	 */
	List<BUser> findByDeptIdDeep(String userId);

	/**
	 * userId 是否在部门主管 managerId 的部门及其下级部门中
	 */
	boolean isSubordinate(String managerId, String userId);

	/**
	 * 被邀请的用户加入邀请人的团队；手机号已在团队中时错误码 REPEAT
	 */
	BUser addInviteUser(BUser user, BUser inviter) throws AppleException;

	/**
	 * 管理员添加成员；手机号已在团队中时错误码 REPEAT
	 */
	BUser addUserByAdmin(BUser user, BUser admin) throws AppleException;

	/**
	 * 团队中姓名包含关键字的成员，关键字为空时为全部成员
	 */
	Pagination findByName(String keyword, String companyId, Pagination page);

	/**
	 * 权限内的成员：管理员为全团队，部门主管为本部门及下级部门，其他人只有自己
	 */
	Pagination findByNameWithRight(String keyword, BUser user, Pagination page);

	/**
	 * 还不是这些客户参与人的成员
	 */
	Pagination findByNameAndCustomer(String keyword, String companyId, Pagination page, String[] customerIds);

	/**
	 * Same as findByNameAndCustomer, for contacts.
	 */
	Pagination findByNameAndContacts(String keyword, String companyId, Pagination page, String[] contactsIds);

	/**
	 * Same as findByNameAndCustomer, for opportunities.
	 */
	Pagination findByNameAndOpportunity(String keyword, String companyId, Pagination page, String[] opportunityIds);

	/**
	 * Same as findByNameAndCustomer, for after-sales records; this one takes page as its first
	 * argument.
	 */
	Pagination findByNameAndService(Pagination page, String keyword, String companyId, String[] serviceIds);

	/**
	 * 拜访报告的参与人员
	 */
	List<BUser> findByCommunication(BUser user, String commId);

	/**
	 * 有邮箱的成员，按姓名或邮箱查询
	 */
	Pagination findBySendEmail(Pagination page, BUser user, String keyword);

	/**
	 * 直接管理者：本部门的部门主管，没有时为团队管理员
	 */
	List<BUser> findManager(BUser user);

	/**
	 * Whether the acting user may edit the member with id userId.
	 */
	boolean haveEditRight(String userId, BUser user);

	boolean haveLookRight(BUser user);

	boolean isDeptManager(BUser user);

	/**
	 * Takes a department id, whereas findByDeptIdDeep takes a user id.
	 */
	Pagination findByDeptDeep(Pagination page, String deptId);

	/**
	 * The only paged finder here that declares ServiceException.
	 */
	Pagination findByCompany(Pagination page, BUser user) throws ServiceException;

	/**
	 * 权限内的全部成员
	 */
	List<BUser> findAll(BUser user);

	/**
	 * 删除成员，列表中有自己或权限外的成员时不删除并返回false
	 */
	boolean deleteBatchUser(List<String> userIdList, BUser user);

	/**
	 * 导入Excel中的成员，进度记录在导入进度中
	 */
	void importUser(BUser user, List<UserImportVO> userList, int beginRowNum);
}
