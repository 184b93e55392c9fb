/*
 * Serves work notes: reading, listing, creating, drafting, editing and soft-deleting them, plus
 * their comments. Every read path goes through readable, which builds a WHERE fragment and fills
 * the shared args list, so callers append their own bind values only after calling it. Saving goes
 * through save, which either overwrites the caller's own undeleted draft or inserts a new row
 * owned by the caller. Edits and deletes are limited to the note's author, and note and comment
 * deletes set is_delete instead of removing rows.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Notes;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.model.NotesComment;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CNotes;
import com.belvinex.biz.crm.pojo.CNotesComment;
import com.belvinex.biz.crm.service.INotesService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("notesService")
public class NotesServiceImpl extends BaseServiceImpl<CNotes> implements INotesService {

	public NotesServiceImpl() {
		// Note rows are keyed by the id column.
		super(CNotes.class, "id");
	}

	/**
	 * 用户可以查看的日志：自己的，管理员看全团队的，部门主管看部门（含下级部门）成员的；别人的草稿不能看。日志没有参与人，参与的记录即自己的
	 */
	private String readable(BUser user, List<Object> args) {
		// The owner column is user_id and the share subquery returns the user's own notes, so the
		// participated set is the same as the user's own records.
		String condition = visibleCondition(user, "user_id", "id", "SELECT id FROM c_notes WHERE user_id = ?", args);
		// Added after visibleCondition has pushed its values, so this id binds to the draft
		// placeholder appended below; a draft is visible only to its author.
		args.add(user.getUserId());
		return condition + " AND (is_draft = FALSE OR user_id = ?)";
	}

	private boolean canRead(BUser user, String noteId) {
		List<Object> args = new ArrayList<Object>();
		// The note id goes last because its placeholder is the final one in the statement.
		String sql = "SELECT COUNT(*) FROM c_notes WHERE " + readable(user, args) + " AND id = ?";
		args.add(noteId);
		return jdbcTemplate.queryForObject(sql, Integer.class, args.toArray()) > 0;
	}

	@Override
	public Notes get(BUser user, String noteId) throws ServiceException {
		// An empty id skips the lookup and is reported as a missing note.
		CNotes notes = StringUtils.isEmpty(noteId) ? null : getEntityById(noteId);
		if (notes == null || Boolean.TRUE.equals(notes.getIsDelete())) {
			throw new ServiceException("NOT_EXIST", "日志不存在");
		}
		// Existence is checked first, so a missing or deleted note gets NOT_EXIST and never
		// reaches the permission query.
		if (!canRead(user, noteId)) {
			throw new ServiceException("NO_RIGHT", "你没有查看该日志的权限");
		}
		return transfer(notes);
	}

	@Override
	public Notes transfer(CNotes notes) {
		if (notes == null) {
			return null;
		}
		Notes result = new Notes();
		// Copies same-named properties into a new Notes, so the caller receives a model object
		// rather than the entity.
		BeanUtils.copyProperties(notes, result);
		return result;
	}

	@Override
	public Pagination findByType(Pagination page, String type, BUser user) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_notes WHERE " + readable(user, args) + " AND type = ? ORDER BY start_time DESC, create_time DESC";
		args.add(type);
		return findPage(page, Notes.class, sql, args.toArray());
	}

	@Override
	public Pagination find(Pagination page, BUser user, QueryFilters queryFilters) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_notes WHERE " + readable(user, args);
		// The mine tab narrows the result to notes the user wrote, on top of the visibility
		// condition.
		if (queryFilters != null && "mine".equals(queryFilters.getTab())) {
			sql += " AND user_id = ?";
			args.add(user.getUserId());
		}
		if (queryFilters != null && StringUtils.isNotEmpty(queryFilters.getType())) {
			sql += " AND type = ?";
			args.add(queryFilters.getType());
		}
		if (queryFilters != null && StringUtils.isNotEmpty(queryFilters.getKeyword())) {
			sql += " AND title LIKE ?";
			// The keyword matches anywhere in the title.
			args.add("%" + queryFilters.getKeyword() + "%");
		}
		// A null page falls back to page 1 with 20 rows.
		return findPage(page == null ? new Pagination(1L, 20L) : page, Notes.class, sql + " ORDER BY start_time DESC, create_time DESC",
				args.toArray());
	}

	@Override
	public CNotes create(Notes notes, BUser user) {
		// Only a published note gets an operate log entry; addToDraft saves without one.
		CNotes created = save(notes, user, false);
		addOperateLog(user, "notes", created.getId(), "添加了工作日志【" + created.getTitle() + "】");
		return created;
	}

	@Override
	public CNotes addToDraft(Notes notes, BUser user) {
		return save(notes, user, true);
	}

	/**
	 * 新增日志或草稿；id 为自己的草稿时保存到该草稿
	 */
	private CNotes save(Notes form, BUser user, boolean draft) {
		CNotes notes = StringUtils.isEmpty(form.getId()) ? null : getEntityById(form.getId());
		// An existing row is reused only when it is the caller's own undeleted draft; any other
		// id, such as a published note or another user's draft, leads to a fresh insert.
		boolean ownDraft = notes != null && Boolean.TRUE.equals(notes.getIsDraft()) && !Boolean.TRUE.equals(notes.getIsDelete())
				&& user.getUserId().equals(notes.getUserId());
		if (!ownDraft) {
			notes = new CNotes();
		}
		copyForm(form, notes);
		// Publishing with a draft's id flips is_draft to false on that same row, so the draft
		// becomes the note.
		notes.setIsDraft(draft);
		if (ownDraft) {
			updateEntity(notes);
		} else {
			// Ownership, team and creation fields are set only on insert; an updated draft keeps
			// its stored values.
			notes.setCompanyId(user.getCompanyId());
			notes.setUserId(user.getUserId());
			notes.setUserName(user.getName());
			notes.setIsDelete(false);
			notes.setCreateTime(new Date());
			addEntity(notes);
		}
		return notes;
	}

	private static void copyForm(Notes form, CNotes notes) {
		notes.setTitle(form.getTitle());
		notes.setType(form.getType());
		notes.setSummary(form.getSummary());
		notes.setStartTime(form.getStartTime());
		notes.setEndTime(form.getEndTime());
	}

	@Override
	public void update(Notes form, BUser user) throws ServiceException {
		CNotes notes = StringUtils.isEmpty(form.getId()) ? null : getEntityById(form.getId());
		if (notes == null || Boolean.TRUE.equals(notes.getIsDelete())) {
			throw new ServiceException("NOT_EXIST", "日志不存在");
		}
		// Only the author may edit, even when another user can read the note.
		if (!user.getUserId().equals(notes.getUserId())) {
			throw new ServiceException("NO_RIGHT", "你没有修改该日志的权限");
		}
		// Only title, type, summary and the two times change; the draft flag and owner stay as
		// stored.
		copyForm(form, notes);
		updateEntity(notes);
		addOperateLog(user, "notes", notes.getId(), "修改了工作日志【" + notes.getTitle() + "】");
	}

	@Override
	public void deleteBatch(BUser user, String[] ids) throws ServiceException {
		List<CNotes> list = new ArrayList<CNotes>();
		// All ids are checked before any row changes, so one failing id leaves the whole batch
		// untouched; an id with no row also raises NO_RIGHT.
		for (String id : ids) {
			CNotes notes = getEntityById(id);
			if (notes == null || !user.getUserId().equals(notes.getUserId())) {
				throw new ServiceException("NO_RIGHT", "你没有删除该日志的权限");
			}
			list.add(notes);
		}
		for (CNotes notes : list) {
			// Soft delete: the row stays with is_delete set.
			jdbcTemplate.update("UPDATE c_notes SET is_delete = TRUE WHERE id = ?", notes.getId());
			addOperateLog(user, "notes", notes.getId(), "删除了工作日志【" + notes.getTitle() + "】");
		}
	}

	@Override
	public Map<String, String> getDraft(BUser user) {
		// Delegates to the base draft helpers with the NOTES module key.
		return findDrafts(user, "NOTES");
	}

	@Override
	public void saveDraft(BUser user, String type, String draft) {
		saveDraft(user, "NOTES", type, draft);
	}

	@Override
	public List<NotesComment> findComment(BUser user, String noteId) {
		// An empty or unreadable note id yields an empty list rather than an error.
		if (StringUtils.isEmpty(noteId) || !canRead(user, noteId)) {
			return new ArrayList<NotesComment>();
		}
		// The LEFT JOIN keeps comments whose author has no b_user row, with user_name null;
		// comments come oldest first.
		return jdbcTemplate.query("SELECT c.*, u.name AS user_name FROM c_notes_comment c LEFT JOIN b_user u ON u.user_id = c.user_id"
				+ " WHERE c.note_id = ? AND c.is_delete = FALSE ORDER BY c.create_time", new BeanPropertyRowMapper<NotesComment>(NotesComment.class),
				noteId);
	}

	@Override
	public CNotesComment addComment(BUser user, CNotesComment comment) {
		// Returns null instead of throwing when the comment, its content or note id is missing, or
		// the user cannot read the note.
		if (comment == null || StringUtils.isBlank(comment.getContent()) || StringUtils.isEmpty(comment.getNoteId())
				|| !canRead(user, comment.getNoteId())) {
			return null;
		}
		// Only note id and content are taken from the input; author, delete flag and time are set
		// here.
		CNotesComment newComment = new CNotesComment();
		newComment.setNoteId(comment.getNoteId());
		newComment.setContent(comment.getContent());
		newComment.setUserId(user.getUserId());
		newComment.setIsDelete(false);
		newComment.setCreateTime(new Date());
		insert(newComment, "c_notes_comment", "id");
		return newComment;
	}

	@Override
	public boolean deleteComment(BUser user, String commentId) {
		// The user_id match limits deletion to the commenter's own comments; a wrong id or another
		// user's comment updates no row and returns false.
		return jdbcTemplate.update("UPDATE c_notes_comment SET is_delete = TRUE WHERE id = ? AND user_id = ?", commentId, user.getUserId()) > 0;
	}
}
