package com.belvinex.biz.crm.service.impl;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 各业务服务共用的增删改查：表名为pojo类名的下划线形式（BUser → b_user）
 */
public abstract class BaseServiceImpl<T> {

	@Resource
	protected JdbcTemplate jdbcTemplate;

	protected final Class<T> entityClass;

	protected final String tableName;

	protected final String idColumn;

	protected BaseServiceImpl(Class<T> entityClass, String idColumn) {
		this.entityClass = entityClass;
		this.tableName = toColumnName(entityClass.getSimpleName());
		this.idColumn = idColumn;
	}

	public T getEntityById(String id) {
		List<T> list = jdbcTemplate.query("SELECT * FROM " + tableName + " WHERE " + idColumn + " = ?",
				new BeanPropertyRowMapper<T>(entityClass), id);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 属性名或类名转为下划线形式的列名或表名
	 */
	protected static String toColumnName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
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
