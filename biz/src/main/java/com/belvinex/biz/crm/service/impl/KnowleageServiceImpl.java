/*
 * Manages knowledge articles in k_knowleage. It adds articles with a generated id and their tags,
 * and edits them after checking the title is unique. It deletes by setting a flag, and it pages
 * lists for administration and for released articles by category or tag. Because deletion only
 * sets is_delete, every query filters on is_delete = FALSE. After an insert or update, tag links
 * are handed to knowleageTagService inside the same transaction.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.KKnowleageVO;
import com.belvinex.biz.crm.pojo.KKnowleage;
import com.belvinex.biz.crm.service.IKnowleageService;
import com.belvinex.biz.crm.service.IKnowleageTagService;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("knowleageService")
public class KnowleageServiceImpl extends BaseServiceImpl<KKnowleage> implements IKnowleageService {

	/** 官网显示的文章：已发布、未删除 */
	private static final String RELEASED = "SELECT k.* FROM k_knowleage k WHERE k.is_release = TRUE AND k.is_delete = FALSE";

	/**
	 * Higher sort values come first, then newer ids; every paged list here shares this order.
	 */
	private static final String ORDER = " ORDER BY k.sort DESC, k.knowleage_id DESC";

	@Resource
	private IKnowleageTagService knowleageTagService;

	public KnowleageServiceImpl() {
		super(KKnowleage.class, "knowleage_id");
	}

	@Override
	public Integer getMaxSort() {
		// COALESCE turns an empty table into 0, so the first article with an automatic sort gets
		// sort 1.
		return jdbcTemplate.queryForObject("SELECT COALESCE(MAX(sort), 0) FROM k_knowleage WHERE is_delete = FALSE", Integer.class);
	}

	/**
	 * Deleted articles do not count as existing, so their titles can be reused.
	 */
	@Override
	public boolean isExistsByKnowleageTitle(String knowleageTitle) {
		return findByTitle(knowleageTitle) != null;
	}

	private KKnowleage findByTitle(String knowleageTitle) {
		return findOne("SELECT * FROM k_knowleage WHERE knowleage_title = ? AND is_delete = FALSE", knowleageTitle);
	}

	@Override
	@Transactional
	public KKnowleage addKnowleage(KKnowleageVO knowleageVO) {
		// Values are listed in the INSERT's column order. A missing sort becomes the current
		// maximum plus one, which puts the article at the top, and a null isRelease is stored as
		// false.
		final Object[] args = { knowleageVO.getCategoryId(), knowleageVO.getKnowleageTitle(), knowleageVO.getKnowleageContent(),
				knowleageVO.getSeoTitle(), knowleageVO.getSeoKeyword(), knowleageVO.getSeoKeydesc(),
				knowleageVO.getSort() != null ? knowleageVO.getSort() : getMaxSort() + 1, Boolean.TRUE.equals(knowleageVO.getIsRelease()),
				knowleageVO.getCreateName(), new Timestamp(System.currentTimeMillis()) };
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// A statement creator with RETURN_GENERATED_KEYS is used so that the database-assigned
		// knowleage_id can be read from keyHolder.
		jdbcTemplate.update(con -> {
			PreparedStatement ps = con.prepareStatement("INSERT INTO k_knowleage (category_id, knowleage_title, knowleage_content, seo_title,"
					+ " seo_keyword, seo_keydesc, sort, is_release, create_name, create_time) VALUES (" + marks(args.length) + ")",
					Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps;
		}, keyHolder);
		// Tags are saved against the new id, and then the row is read again so the result carries
		// exactly what was stored.
		Integer knowleageId = keyHolder.getKey().intValue();
		knowleageTagService.saveKnowleageTags(knowleageId, knowleageVO.getKnowleageTag());
		return findOne("SELECT * FROM k_knowleage WHERE knowleage_id = ?", knowleageId);
	}

	/**
	 * A null isRelease applies no release filter, TRUE returns only released articles, and FALSE
	 * returns only unreleased ones. Tags are loaded separately after the row is found.
	 */
	@Override
	public KKnowleageVO getKnowleageById(Integer knowleageId, Boolean isRelease) {
		List<Object> args = new ArrayList<Object>();
		args.add(knowleageId);
		String sql = "SELECT * FROM k_knowleage WHERE knowleage_id = ? AND is_delete = FALSE";
		if (isRelease != null) {
			sql += " AND is_release = ?";
			args.add(isRelease);
		}
		List<KKnowleageVO> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<KKnowleageVO>(KKnowleageVO.class), args.toArray());
		if (list.isEmpty()) {
			return null;
		}
		KKnowleageVO knowleageVO = list.get(0);
		knowleageVO.setKnowleageTag(knowleageTagService.findTagsByKnowleageId(knowleageId));
		return knowleageVO;
	}

	@Override
	public KKnowleageVO getKnowleageById(String key, Integer keyId, Integer knowleageId) {
		// A non-null key limits the lookup to released articles, while a null key applies no
		// release filter.
		return getKnowleageById(knowleageId, key == null ? null : Boolean.TRUE);
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public void updateKnowleage(KKnowleageVO knowleageVO) throws AppleException {
		// Another live article with the same title is rejected, but a match on the same id passes,
		// so an unchanged title is allowed.
		KKnowleage same = findByTitle(knowleageVO.getKnowleageTitle());
		if (same != null && !same.getKnowleageId().equals(knowleageVO.getKnowleageId())) {
			throw new AppleException("TITLE_EXISTS", "知识标题已存在，请重新输入.");
		}
		// Through COALESCE, a null sort keeps the stored sort; every other listed column is
		// overwritten, even with null.
		int rows = jdbcTemplate.update("UPDATE k_knowleage SET category_id = ?, knowleage_title = ?, knowleage_content = ?, seo_title = ?,"
				+ " seo_keyword = ?, seo_keydesc = ?, sort = COALESCE(?, sort), is_release = ?, create_name = ?, update_time = ?"
				+ " WHERE knowleage_id = ? AND is_delete = FALSE", knowleageVO.getCategoryId(), knowleageVO.getKnowleageTitle(),
				knowleageVO.getKnowleageContent(), knowleageVO.getSeoTitle(), knowleageVO.getSeoKeyword(), knowleageVO.getSeoKeydesc(),
				knowleageVO.getSort(), Boolean.TRUE.equals(knowleageVO.getIsRelease()), knowleageVO.getCreateName(), new Date(),
				knowleageVO.getKnowleageId());
		// Zero rows means the id is missing or already deleted. The exception rolls the
		// transaction back, and tags are left untouched.
		if (rows == 0) {
			throw new AppleException("NOT_FOUND", "知识不存在.");
		}
		// Tags are replaced on every update, and a null tag list removes all of the article's
		// tags.
		knowleageTagService.saveKnowleageTags(knowleageVO.getKnowleageId(), knowleageVO.getKnowleageTag());
	}

	@Override
	public Pagination findKnowleageListByCondition(Map<String, String> param, Pagination page) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT k.* FROM k_knowleage k WHERE k.is_delete = FALSE";
		String title = param.get("knowleageTitle");
		if (title != null && !title.isEmpty()) {
			sql += " AND k.knowleage_title LIKE ?";
			args.add("%" + title + "%");
		}
		String isRelease = param.get("isRelease");
		if (isRelease != null && !isRelease.isEmpty()) {
			sql += " AND k.is_release = ?";
			// "1" or "true" filters for released articles; any other non-empty value filters for
			// unreleased ones.
			args.add("1".equals(isRelease) || "true".equals(isRelease));
		}
		return findPage(page, sql + ORDER, args.toArray());
	}

	@Override
	public void deleteKnowleageById(Integer knowleageId) throws AppleException {
		// Deleting the same id a second time throws NOT_FOUND, because only live rows match. The
		// article's tag links are left as they are.
		if (jdbcTemplate.update("UPDATE k_knowleage SET is_delete = TRUE WHERE knowleage_id = ? AND is_delete = FALSE", knowleageId) == 0) {
			throw new AppleException("NOT_FOUND", "知识不存在.");
		}
	}

	@Override
	public Pagination findKnowleageListByCategoryId(Integer categoryId, Pagination page) {
		return findPage(page, RELEASED + " AND k.category_id = ?" + ORDER, categoryId);
	}

	@Override
	public Pagination findKnowleageListByTagId(Integer tagId, Pagination page) {
		// Removed tag links are excluded by is_delete in the subquery.
		return findPage(page, RELEASED + " AND k.knowleage_id IN (SELECT knowleage_id FROM k_knowleage_tag WHERE tag_id = ? AND is_delete = FALSE)"
				+ ORDER, tagId);
	}
}
