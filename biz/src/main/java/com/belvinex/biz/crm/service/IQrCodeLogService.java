/*
 * Records one QR code log entry per addEntity call.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WQrCodeLog;

public interface IQrCodeLogService {

	void addEntity(WQrCodeLog qrCodeLog);
}
