/*
 * Adds, reads and updates card images received through the official account.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WImage;

/**
 * 公众号中收到的名片图片
 */
public interface IWimageService {

	void addEntity(WImage image);

	WImage getEntityById(String id);

	void updateEntity(WImage image);
}
