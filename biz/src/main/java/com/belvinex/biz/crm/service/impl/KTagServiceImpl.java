/*
 * Reads knowledge tags from k_tag, either all of them, by a fragment of the name, or by id. It
 * also finds a tag by its exact name, creating the tag first if it does not exist.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.KTag;
import com.belvinex.biz.crm.service.IKTagService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("ktagService")
public class KTagServiceImpl extends BaseServiceImpl<KTag> implements IKTagService {

	public KTagServiceImpl() {
		super(KTag.class, "tag_id");
	}

	@Override
	public List<KTag> findAllTag() {
		return query("SELECT * FROM k_tag ORDER BY tag_id");
	}

	@Override
	public List<KTag> findTagByRefName(String tagRefName) {
		// A null fragment becomes "%%", which matches every tag; "java" matches any tag name that
		// contains it.
		return query("SELECT * FROM k_tag WHERE tag_name LIKE ? ORDER BY tag_id", "%" + (tagRefName == null ? "" : tagRefName) + "%");
	}

	@Override
	public KTag getTagById(Integer tagId) {
		return findOne("SELECT * FROM k_tag WHERE tag_id = ?", tagId);
	}

	@Override
	public KTag getOrAddTag(String tagName) {
		// The tag is looked up, inserted if missing, and looked up again, because the insert
		// leaves it to the database to assign tag_id and the id must be read back.
		KTag tag = findOne("SELECT * FROM k_tag WHERE tag_name = ?", tagName);
		if (tag == null) {
			jdbcTemplate.update("INSERT INTO k_tag (tag_name) VALUES (?)", tagName);
			tag = findOne("SELECT * FROM k_tag WHERE tag_name = ?", tagName);
		}
		return tag;
	}
}
