/*
 * Looks up, requests and stores parametric follow QR codes, keyed by user or by scene id.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WQrCode;

/**
 * 关注公众号的带参数二维码
 */
public interface IWeixinQrCodeService {

	WQrCode getQrCodeByUser(String userId);

	WQrCode getQrCodeBySceneId(int sceneId);

	/**
	 * Scene ids are ints, the same type that getSimpleQrUrl and getQrCodeBySceneId take.
	 */
	int getMaxSceneId();

	/**
	 * 向微信申请场景值为sceneId的永久二维码，返回二维码内容的地址，失败时返回null
	 */
	String getSimpleQrUrl(int sceneId);

	void addEntity(WQrCode qrCode);
}
