/*
 * Tracks which onboarding hints each user has already been shown.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.GuideType;
import com.belvinex.biz.crm.pojo.BUser;

/**
 * 新手指引：get 返回是否还需要指引（功能导航返回已完成的步骤），merge 记录已经指引过
 */
public interface IUserGuideService {

	/**
	 * Returns an int step rather than a flag, unlike the other getters.
	 */
	int getFeatureGuide(BUser user);

	boolean getInvitationGuide(BUser user);

	boolean getQrCodeGuide(BUser user);

	boolean getPasswordGuide(BUser user);

	boolean getResourceGuide(BUser user);

	/**
	 * Stores the feature-tour step reached, which getFeatureGuide reads back.
	 */
	void mergeFeatureGuide(BUser user, int step);

	/**
	 * Marks one of the flag-style guides, chosen by GuideType, as shown.
	 */
	void mergeGuide(BUser user, GuideType type);

	void mergeResourceGuide(BUser user);
}
