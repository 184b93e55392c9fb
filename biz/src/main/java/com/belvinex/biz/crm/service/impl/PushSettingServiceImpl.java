/*
 * Builds a user's push settings as one entry per known push type, in the fixed order of
 * PUSH_TYPES, filling types with no saved row with defaults.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WPushSetting;
import com.belvinex.biz.crm.service.IPushSettingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("pushSettingService")
public class PushSettingServiceImpl extends BaseServiceImpl<WPushSetting> implements IPushSettingService {

	/** 推送的类型：编号（推送消息打开的详情类型） → 名称 */
	private static final Map<String, String> PUSH_TYPES = new LinkedHashMap<String, String>();

	static {
		// Insertion order here is the order of the returned list.
		PUSH_TYPES.put("customer", "客户");
		PUSH_TYPES.put("contacts", "联系人");
		PUSH_TYPES.put("communication", "拜访报告");
		PUSH_TYPES.put("opportunity", "商机");
		PUSH_TYPES.put("service", "售后服务");
	}

	public PushSettingServiceImpl() {
		super(WPushSetting.class, "id");
	}

	@Override
	public List<WPushSetting> findByUserId(String userId) {
		// Oldest saved row first, so when a type has several rows the earliest wins.
		List<WPushSetting> saved = query("SELECT * FROM w_push_setting WHERE user_id = ? ORDER BY create_time", userId);
		List<WPushSetting> settings = new ArrayList<WPushSetting>();
		for (Map.Entry<String, String> type : PUSH_TYPES.entrySet()) {
			WPushSetting setting = null;
			// Saved rows whose type id is not in PUSH_TYPES are left out of the result.
			for (WPushSetting one : saved) {
				if (type.getKey().equals(one.getPushTypeId())) {
					setting = one;
					break;
				}
			}
			if (setting == null) {
				// A type with no saved row is returned as an unsaved default with pushing on; it
				// has no id or user id.
				setting = new WPushSetting();
				setting.setPushTypeId(type.getKey());
				setting.setIsPush(true);
			}
			// The type name always comes from the map, also on saved rows.
			setting.setTypeName(type.getValue());
			settings.add(setting);
		}
		return settings;
	}
}
