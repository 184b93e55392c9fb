/*
 * Handles work logs. Reading goes through get, find and findByType, which apply the viewing rule,
 * while only the author may update or delete a log. Comments attach only to a log the user can
 * view, and a user may delete only their own comment. saveDraft takes a log type with the draft
 * text, and getDraft returns the user's drafts as a string map.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Notes;
import com.belvinex.biz.crm.model.NotesComment;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CNotes;
import com.belvinex.biz.crm.pojo.CNotesComment;

import java.util.List;
import java.util.Map;

/**
 * 工作日志（日报、周报、月报）：作者本人和其管理者（管理员、部门主管）可以查看
 */
public interface INotesService {

	/**
	 * @throws ServiceException 不存在或没有查看的权限
	 */
	Notes get(BUser user, String noteId) throws ServiceException;

	/**
	 * Converts a stored CNotes into the Notes model; it takes no user, so get is the
	 * access-checked path.
	 */
	Notes transfer(CNotes notes);

	/**
	 * 用户可以查看的某类型日志，新的在前
	 */
	Pagination findByType(Pagination page, String type, BUser user);

	CNotes create(Notes notes, BUser user);

	CNotes addToDraft(Notes notes, BUser user);

	/**
	 * 修改（只有作者可以）
	 * @throws ServiceException 不存在或没有权限
	 */
	void update(Notes notes, BUser user) throws ServiceException;

	List<NotesComment> findComment(BUser user, String noteId);

	/**
	 * 添加评论（用户不能查看该日志时不保存，返回null）
	 */
	CNotesComment addComment(BUser user, CNotesComment comment);

	/**
	 * 删除用户自己的评论，评论不存在或不是该用户的时返回false
	 */
	boolean deleteComment(BUser user, String commentId);

	/**
	 * Raw lookup by id with no user, unlike get, which enforces the viewing rule.
	 */
	CNotes getEntityById(String noteId);

	/**
	 * 可以查看的日志，QueryFilters 的 tab（mine 我写的）、type（日志类型）、keyword（标题）缩小范围
	 */
	Pagination find(Pagination page, BUser user, QueryFilters queryFilters);

	/**
	 * 删除自己的日志，有别人的日志时不删除
	 */
	void deleteBatch(BUser user, String[] ids) throws ServiceException;

	Map<String, String> getDraft(BUser user);

	void saveDraft(BUser user, String type, String draft);
}
