/*
 * Declares the visit-report service. Most methods take the acting BUser first and limit results to
 * what that user may see. getEntityById, updateEntity, findRemaidComm, getComment and
 * deleteComment take no user. Paged queries return the framework Pagination, while the
 * per-customer, per-contact and date-range lookups return plain lists. Writes that can be refused
 * declare ServiceException. CommunicationVO is the shape passed in for create and update, and
 * transferToVO and transferToVOList turn entities into it.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CommunicationComment;
import com.belvinex.biz.crm.model.CommunicationVO;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CCommunicationComment;
import com.belvinex.biz.crm.pojo.CCommunicationShare;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 拜访报告
 */
public interface ICommunicationService {

	/**
	 * 客户的拜访报告（用户可见的）
	 */
	List<CCommunication> findByCustomer(BUser user, String customerId);

	/**
	 * 关联了该联系人的拜访报告（用户可见的）
	 */
	List<CCommunication> findByContacts(BUser user, String contactsId);

	/**
	 * 按主题查找用户可见的拜访报告
	 */
	Pagination findAllCommunicationByName(BUser user, Pagination page, String name);

	/**
	 * 下一步行动时间已到、还没有提醒的拜访报告
	 */
	Pagination findRemaidComm(Pagination page);

	/**
	 * Takes the entity alone, unlike update(BUser, CommunicationVO), so no user is part of this
	 * call.
	 */
	void updateEntity(CCommunication communication);

	/**
	 * Takes no user, unlike get(BUser, String); a caller that needs a visibility check can use get
	 * or haveRight instead.
	 */
	CCommunication getEntityById(String id);

	/**
	 * 列表页的筛选项：tabs 页签，types 拜访方式
	 */
	Map<String, Object> getReportFilter(BUser user);

	/**
	 * 用户可见的拜访报告，新的在前；queryFilters 可为null
	 */
	Pagination find(Pagination page, BUser user, QueryFilters queryFilters);

	CommunicationVO transferToVO(CCommunication communication);

	/**
	 * The wildcard bound lets a list of any CCommunication subtype be passed without copying or
	 * casting.
	 */
	List<CommunicationVO> transferToVOList(List<? extends CCommunication> list);

	/**
	 * 拜访报告的参与人（用户看不到该报告时为空）
	 */
	List<CCommunicationShare> findShareEmployee(BUser user, String communicationId);

	/**
	 * 同一客户的其他拜访报告（用户可见的）
	 */
	List<CCommunication> findByOtherComm(BUser user, String communicationId);

	/**
	 * 用户能否查看和修改该拜访报告
	 * @throws ServiceException 拜访报告不存在
	 */
	boolean haveRight(BUser user, String communicationId) throws ServiceException;

	/**
	 * 新增拜访报告：报告人为当前用户
	 * @throws ServiceException 拜访客户不存在
	 */
	CCommunication createCommunication(BUser user, CommunicationVO communication) throws ServiceException;

	/**
	 * 修改拜访报告
	 * @throws ServiceException 不存在或没有权限
	 */
	void update(BUser user, CommunicationVO communication) throws ServiceException;

	/**
	 * 保存为草稿（只有报告人能看到）
	 */
	CCommunication addToDraft(CommunicationVO communication, BUser user);

	/**
	 * 删除（有一个没有权限时都不删除）
	 */
	void deleteBatch(BUser user, String[] ids) throws ServiceException;

	/**
	 * 用户的草稿箱：类型 → 草稿内容
	 */
	Map<String, String> getDraft(BUser user);

	/**
	 * 保存一个类型的草稿，内容为空时清除
	 */
	void saveDraft(BUser user, String type, String draft);

	/**
	 * 是否显示审阅按钮：用户可以审阅而还没有审阅
	 * @throws ServiceException 不存在或用户没有查看的权限
	 */
	boolean showReviewFlag(BUser user, CCommunication communication) throws ServiceException;

	/**
	 * 用户能否审阅该拜访报告（管理员或报告人的部门主管）
	 * @throws ServiceException 拜访报告不存在
	 */
	boolean haveReviewRight(BUser user, String communicationId) throws ServiceException;

	/**
	 * 用户能否审阅拜访报告（管理员或部门主管）
	 */
	boolean haveReviewRight(BUser user);

	/**
	 * 用户可见的拜访报告（草稿只有报告人），没有时为null
	 */
	CCommunication get(BUser user, String communicationId);

	/**
	 * 审阅（标为已读）：isSuccess 是否成功，msg 提示
	 */
	Map<String, Object> updateRead(BUser user, String[] ids) throws ServiceException;

	/**
	 * Takes the user, like addComment, whereas getComment and deleteComment take only an id.
	 */
	List<CommunicationComment> findComment(BUser user, String commId);

	/**
	 * 添加评论（用户看不到该报告时不保存，返回null）
	 */
	CCommunicationComment addComment(BUser user, CCommunicationComment comment);

	CCommunicationComment getComment(String commentId);

	/**
	 * No user parameter, so a per-user check is not part of this signature; getComment can fetch
	 * the comment first if such a check is needed.
	 */
	void deleteComment(String commentId);

	/**
	 * 用户自己在日期区间内（含两端）的拜访报告
	 */
	List<CCommunication> findByDate(BUser user, Date startDate, Date endDate);
}
