/*
 * Handles per-user WeChat push settings. Entries from findByUserId with an empty id are unsaved
 * defaults, not stored rows.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WPushSetting;

import java.util.List;

/**
 * 用户的微信推送设置
 */
public interface IPushSettingService {

	/**
	 * 用户每种推送的设置，按推送类型的顺序；还没有保存过的类型编号为空、默认推送
	 */
	List<WPushSetting> findByUserId(String userId);

	void addEntity(WPushSetting setting);

	void updateEntity(WPushSetting setting);
}
