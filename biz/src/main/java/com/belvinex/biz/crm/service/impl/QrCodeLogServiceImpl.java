/*
 * Records QR code log entries, stamping each with the current time on insert.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WQrCodeLog;
import com.belvinex.biz.crm.service.IQrCodeLogService;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service("qrCodeLogService")
public class QrCodeLogServiceImpl extends BaseServiceImpl<WQrCodeLog> implements IQrCodeLogService {

	public QrCodeLogServiceImpl() {
		super(WQrCodeLog.class, "id");
	}

	@Override
	public void addEntity(WQrCodeLog qrCodeLog) {
		// Overwrites any create time the caller set before the base insert.
		qrCodeLog.setCreateTime(new Date());
		super.addEntity(qrCodeLog);
	}
}
