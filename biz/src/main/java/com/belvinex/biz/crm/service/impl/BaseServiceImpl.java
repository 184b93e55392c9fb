/*
 * Generic JDBC CRUD shared by the service implementations: a subclass passes its pojo class and
 * key column, and the table name is derived from the class name. Reads map rows onto the pojo with
 * BeanPropertyRowMapper. Inserts and updates walk the bean's readable and writable properties and
 * turn each name into a snake_case column. Besides CRUD, the class provides LIMIT/OFFSET paging,
 * the team visibility condition used for permission filtering, recursive department lookup,
 * per-user drafts in c_draft, operation log rows and small SQL helpers.
 */
package com.belvinex.biz.crm.service.impl;

import java.beans.PropertyDescriptor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 各业务服务共用的增删改查：表名为pojo类名的下划线形式（BUser → b_user）
 */
public abstract class BaseServiceImpl<T> {

	/**
	 * Injected by the container; subclasses also use it directly for their own SQL.
	 */
	@Resource
	protected JdbcTemplate jdbcTemplate;

	/**
	 * Row type used by query, findOne and findPage.
	 */
	protected final Class<T> entityClass;

	/**
	 * Derived once in the constructor; for example, AdminUser becomes admin_user.
	 */
	protected final String tableName;

	/**
	 * Key column used by getEntityById and update; insert fills its property with a new UUID when
	 * that property is a null String.
	 */
	protected final String idColumn;

	protected BaseServiceImpl(Class<T> entityClass, String idColumn) {
		this.entityClass = entityClass;
		this.tableName = toColumnName(entityClass.getSimpleName());
		this.idColumn = idColumn;
	}

	public T getEntityById(String id) {
		// If several rows match, findOne returns the first.
		return findOne("SELECT * FROM " + tableName + " WHERE " + idColumn + " = ?", id);
	}

	/**
	 * 查询本表的第一个实体，没有时为null
	 */
	protected T findOne(String sql, Object... args) {
		List<T> list = query(sql, args);
		// An empty result gives null; with several rows the first in query order is taken, so SQL
		// without ORDER BY may return any of them.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 查询本表的实体
	 */
	protected List<T> query(String sql, Object... args) {
		// A new mapper per call maps snake_case columns to properties by name; columns with no
		// matching property are ignored.
		return jdbcTemplate.query(sql, new BeanPropertyRowMapper<T>(entityClass), args);
	}

	/**
	 * 新增：保存不为空的属性，字符串主键为空时生成32位UUID
	 */
	public void addEntity(T entity) {
		insert(entity, tableName, idColumn);
	}

	/**
	 * 新增一行到table，保存不为空的属性，字符串主键为空时生成32位UUID
	 */
	protected void insert(Object entity, String table, String idColumn) {
		BeanWrapper bean = new BeanWrapperImpl(entity);
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		// Each readable and writable property is a candidate column, inherited ones included;
		// getClass has no setter and so is skipped.
		for (PropertyDescriptor pd : bean.getPropertyDescriptors()) {
			String name = pd.getName();
			if (!bean.isWritableProperty(name) || !bean.isReadableProperty(name)) {
				continue;
			}
			String column = toColumnName(name);
			// Only a null String key is filled, and the new id is written back into the entity, so
			// the caller can read it after the call; a null key of any other type is just left
			// out.
			if (column.equals(idColumn) && bean.getPropertyValue(name) == null && pd.getPropertyType() == String.class) {
				bean.setPropertyValue(name, newId());
			}
			// Null properties are left out, so their columns get the database defaults.
			if (bean.getPropertyValue(name) != null) {
				columns.add(column);
				values.add(bean.getPropertyValue(name));
			}
		}
		// Placeholders match the columns one to one, and values are collected in the same order.
		jdbcTemplate.update("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks(columns.size()) + ")",
				values.toArray());
	}

	/**
	 * 修改：全部属性
	 */
	public void updateEntity(T entity) {
		update(entity, false);
	}

	/**
	 * 修改：只修改不为空的属性
	 */
	public void updateEntitySelective(T entity) {
		update(entity, true);
	}

	/**
	 * In selective mode null properties are skipped; otherwise nulls are written too, clearing
	 * those columns.
	 */
	private void update(T entity, boolean selective) {
		BeanWrapper bean = new BeanWrapperImpl(entity);
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		Object id = null;
		for (PropertyDescriptor pd : bean.getPropertyDescriptors()) {
			String name = pd.getName();
			if (!bean.isWritableProperty(name) || !bean.isReadableProperty(name) || selective && bean.getPropertyValue(name) == null) {
				continue;
			}
			// The key property stays out of SET and is used only in WHERE.
			if (toColumnName(name).equals(idColumn)) {
				id = bean.getPropertyValue(name);
			} else {
				columns.add(toColumnName(name) + " = ?");
				values.add(bean.getPropertyValue(name));
			}
		}
		// With no key value, or nothing to set, no statement runs and nothing is reported; in
		// selective mode a null id also ends here.
		if (id == null || columns.isEmpty()) {
			return;
		}
		// The id is added last to bind the WHERE ?, after all the SET values.
		values.add(id);
		jdbcTemplate.update("UPDATE " + tableName + " SET " + String.join(", ", columns) + " WHERE " + idColumn + " = ?", values.toArray());
	}

	/**
	 * 分页查询本表的实体
	 */
	protected Pagination findPage(Pagination page, String sql, Object... args) {
		return findPage(page, entityClass, sql, args);
	}

	/**
	 * 分页查询，每行为rowClass
	 */
	protected <E> Pagination findPage(Pagination page, Class<E> rowClass, String sql, Object... args) {
		// The count wraps the same SQL as a derived table with the same args, so any GROUP BY or
		// ORDER BY in it is kept.
		page.setTotalCount(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + sql + ") t", Long.class, args));
		List<Object> pageArgs = new ArrayList<Object>(Arrays.asList(args));
		pageArgs.add(page.getPageSize());
		// Page numbers below 1 count as 1; for example, pageNo 3 with pageSize 20 gives LIMIT 20
		// OFFSET 40.
		pageArgs.add((Math.max(page.getPageNo(), 1) - 1) * page.getPageSize());
		// sql must accept LIMIT ? OFFSET ? appended at its end, and rows map to rowClass by column
		// name.
		page.setList(jdbcTemplate.query(sql + " LIMIT ? OFFSET ?", new BeanPropertyRowMapper<E>(rowClass), pageArgs.toArray()));
		return page;
	}

	/**
	 * 用户可见的记录：管理员为全团队，其他人为自己负责的和参与的
	 * @param ownerColumn 负责人的列
	 * @param shareSql 用户参与的记录编号，以用户编号为参数
	 */
	protected String visibleCondition(BUser user, String ownerColumn, String idColumn, String shareSql, List<Object> args) {
		// Values are appended in the order of the ? marks in the returned text, so the caller adds
		// its earlier args before this call and its later ones after.
		args.add(user.getCompanyId());
		// Admins see the whole team; a null or false isAdmin falls through to the narrower rule.
		if (Boolean.TRUE.equals(user.getIsAdmin())) {
			return "company_id = ? AND is_delete = FALSE";
		}
		// Two user ids are bound: one for ownerColumn = ? and one for shareSql, which must contain
		// exactly one ?.
		args.add(user.getUserId());
		args.add(user.getUserId());
		String owners = "";
		// Department managers also see records owned by anyone in their department tree. The role
		// is matched by its exact name text, and a manager with no department gets only the plain
		// rule.
		if ("部门主管".equals(user.getRoleName()) && user.getDeptId() != null && !user.getDeptId().isEmpty()) {
			List<String> deptIds = findDeptIdsDeep(user.getDeptId());
			// deptIds always holds at least the user's own department, so the IN list is never
			// empty.
			owners = " OR " + ownerColumn + " IN (SELECT user_id FROM b_user WHERE dept_id IN (" + marks(deptIds.size()) + "))";
			args.addAll(deptIds);
		}
		// For a non-admin, args become companyId, userId, userId and then any department ids,
		// matching the order of the ? marks; company_id and is_delete are unqualified, so the
		// caller's FROM must resolve them to its own table.
		return "company_id = ? AND is_delete = FALSE AND (" + ownerColumn + " = ? OR " + idColumn + " IN (" + shareSql + ")" + owners + ")";
	}

	/**
	 * 本团队（未删除）成员的姓名，不是本团队成员时为null
	 */
	protected String teamMemberName(BUser user, String userId) {
		// Filters by team and is_delete, so a deleted member or one from another team gives null.
		List<String> names = jdbcTemplate.queryForList("SELECT name FROM b_user WHERE user_id = ? AND company_id = ? AND is_delete = FALSE",
				String.class, userId, user.getCompanyId());
		// A member whose name is null gives an empty string, which keeps null meaning not a team
		// member.
		return names.isEmpty() ? null : StringUtils.defaultString(names.get(0));
	}

	/**
	 * 部门及其全部下级部门的编号
	 */
	protected List<String> findDeptIdsDeep(String deptId) {
		List<String> deptIds = new ArrayList<String>();
		deptIds.add(deptId);
		// The list grows while it is being iterated, so each added department is itself queried
		// for children; for example, A with child B and grandchild C gives [A, B, C].
		for (int i = 0; i < deptIds.size(); i++) {
			deptIds.addAll(jdbcTemplate.queryForList("SELECT dept_id FROM b_department WHERE parent_dept_id = ?", String.class, deptIds.get(i)));
		}
		return deptIds;
	}


	/**
	 * 用户在一个模块中保存的草稿：类型 → 草稿内容
	 */
	protected Map<String, String> findDrafts(BUser user, String module) {
		// LinkedHashMap keeps update_time order, oldest first; if a type appeared twice, the later
		// row would win.
		Map<String, String> drafts = new LinkedHashMap<String, String>();
		for (Map<String, Object> row : jdbcTemplate.queryForList("SELECT type, draft FROM c_draft WHERE user_id = ? AND module = ? ORDER BY update_time",
				user.getUserId(), module)) {
			drafts.put((String) row.get("type"), (String) row.get("draft"));
		}
		return drafts;
	}

	/**
	 * 保存草稿，每个用户每个模块每种类型一份；内容为空时删除
	 */
	protected void saveDraft(BUser user, String module, String type, String draft) {
		// An empty or null type does nothing, not even the delete.
		if (type == null || type.isEmpty()) {
			return;
		}
		// Deleting before inserting keeps one row per user, module and type; an empty draft leaves
		// the type deleted.
		jdbcTemplate.update("DELETE FROM c_draft WHERE user_id = ? AND module = ? AND type = ?", user.getUserId(), module, type);
		if (draft != null && !draft.isEmpty()) {
			jdbcTemplate.update("INSERT INTO c_draft (id, user_id, module, type, draft, update_time) VALUES (?, ?, ?, ?, ?, ?)", newId(),
					user.getUserId(), module, type, draft, new Timestamp(System.currentTimeMillis()));
		}
	}

	/**
	 * 记录一条操作动态（首页的最新动态）
	 * @param content 例：添加了客户【东方贸易】
	 */
	protected void addOperateLog(BUser user, String moduleType, String dataId, String content) {
		// The user's current name is copied into the row at write time.
		jdbcTemplate.update("INSERT INTO b_operate_log (id, company_id, user_id, user_name, module_type, data_id, content, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", newId(), user.getCompanyId(), user.getUserId(), user.getName(), moduleType, dataId, content,
				new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * n个参数占位符：?, ?, ?
	 */
	protected static String marks(int n) {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// For example, n = 3 gives ?, ?, ? and n = 0 gives an empty string.
			marks.append(i == 0 ? "?" : ", ?");
		}
		return marks.toString();
	}

	/**
	 * 32位UUID主键
	 */
	protected static String newId() {
		// A random UUID with its dashes removed, leaving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 属性名或类名转为下划线形式的列名或表名
	 */
	protected static String toColumnName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Each uppercase letter becomes an underscore plus its lower case, except at position
			// 0; for example, BUser becomes b_user and companyId becomes company_id. Consecutive
			// capitals each get their own underscore, and digits are kept as they are.
			if (Character.isUpperCase(c)) {
				if (i > 0) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
