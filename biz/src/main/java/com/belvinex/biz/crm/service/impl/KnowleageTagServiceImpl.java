/*
 * Stores the links between articles and tags in k_knowleage_tag, deleting them by flag, and reads
 * back the live links joined with their tag names. Saving first marks every link of the article
 * deleted, then revives or inserts one link per wanted tag, so the article ends up linked to
 * exactly the tags given.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.model.KKnowleageTagVO;
import com.belvinex.biz.crm.pojo.KKnowleageTag;
import com.belvinex.biz.crm.pojo.KTag;
import com.belvinex.biz.crm.service.IKTagService;
import com.belvinex.biz.crm.service.IKnowleageTagService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("knowleageTagService")
public class KnowleageTagServiceImpl extends BaseServiceImpl<KKnowleageTag> implements IKnowleageTagService {

	@Resource
	private IKTagService ktagService;

	public KnowleageTagServiceImpl() {
		super(KKnowleageTag.class, "id");
	}

	@Override
	public void saveKnowleageTags(Integer knowleageId, List<KKnowleageTagVO> tags) {
		// Clearing comes first, so a null or empty list leaves the article with no tags.
		jdbcTemplate.update("UPDATE k_knowleage_tag SET is_delete = TRUE WHERE knowleage_id = ?", knowleageId);
		if (tags == null) {
			return;
		}
		for (KKnowleageTagVO tagVO : tags) {
			// Blank names and entries flagged isDelete = 1 are skipped, so those tags stay
			// removed.
			if (tagVO.getTagName() == null || tagVO.getTagName().trim().isEmpty() || Integer.valueOf(1).equals(tagVO.getIsDelete())) {
				continue;
			}
			KTag tag = ktagService.getOrAddTag(tagVO.getTagName().trim());
			// An existing row is revived instead of adding a duplicate, and a new row is inserted
			// only when none exists; a name repeated in the list revives the same row.
			if (jdbcTemplate.update("UPDATE k_knowleage_tag SET is_delete = FALSE WHERE knowleage_id = ? AND tag_id = ?", knowleageId,
					tag.getTagId()) == 0) {
				jdbcTemplate.update("INSERT INTO k_knowleage_tag (knowleage_id, tag_id) VALUES (?, ?)", knowleageId, tag.getTagId());
			}
		}
	}

	@Override
	public List<KKnowleageTagVO> findTagsByKnowleageId(Integer knowleageId) {
		// is_delete is returned as 0, so tags passed back to saveKnowleageTags are treated as
		// kept.
		return jdbcTemplate.query("SELECT kt.knowleage_id, kt.tag_id, t.tag_name, 0 AS is_delete FROM k_knowleage_tag kt"
				+ " JOIN k_tag t ON t.tag_id = kt.tag_id WHERE kt.knowleage_id = ? AND kt.is_delete = FALSE ORDER BY kt.id",
				new BeanPropertyRowMapper<KKnowleageTagVO>(KKnowleageTagVO.class), knowleageId);
	}
}
