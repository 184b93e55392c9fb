/*
 * Keeps each user's progress through the onboarding guides in b_user_guide, one row per user id
 * and GuideType name. The feature guide stores a step number, which reads back as 0 when no row
 * exists. The other guides only record that they were seen, so their getters return true while no
 * row exists. Every write goes through merge, which updates the row and inserts one only when the
 * update touched nothing.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.model.GuideType;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserGuideService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("userGuideService")
public class UserGuideServiceImpl implements IUserGuideService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public int getFeatureGuide(BUser user) {
		Integer step = getStep(user, GuideType.FEATURE);
		return step == null ? 0 : step;
	}

	@Override
	public boolean getInvitationGuide(BUser user) {
		// True means no row exists yet; any stored step, even 0, makes this false.
		return getStep(user, GuideType.INVITATION) == null;
	}

	@Override
	public boolean getQrCodeGuide(BUser user) {
		return getStep(user, GuideType.QRCODE) == null;
	}

	@Override
	public boolean getPasswordGuide(BUser user) {
		return getStep(user, GuideType.PASSWORD) == null;
	}

	@Override
	public boolean getResourceGuide(BUser user) {
		return getStep(user, GuideType.RESOURCE) == null;
	}

	@Override
	public void mergeFeatureGuide(BUser user, int step) {
		merge(user, GuideType.FEATURE, step);
	}

	@Override
	public void mergeGuide(BUser user, GuideType type) {
		merge(user, type, 1);
	}

	@Override
	public void mergeResourceGuide(BUser user) {
		merge(user, GuideType.RESOURCE, 1);
	}

	/**
	 * Returns the first matching step, or null when the user has no row for this guide.
	 */
	private Integer getStep(BUser user, GuideType type) {
		List<Integer> steps = jdbcTemplate.queryForList("SELECT step FROM b_user_guide WHERE user_id = ? AND guide_type = ?",
				Integer.class, user.getUserId(), type.name());
		return steps.isEmpty() ? null : steps.get(0);
	}

	private void merge(BUser user, GuideType type, int step) {
		if (jdbcTemplate.update("UPDATE b_user_guide SET step = ? WHERE user_id = ? AND guide_type = ?", step, user.getUserId(), type.name()) == 0) {
			jdbcTemplate.update("INSERT INTO b_user_guide (user_id, guide_type, step) VALUES (?, ?, ?)", user.getUserId(), type.name(), step);
		}
	}
}
