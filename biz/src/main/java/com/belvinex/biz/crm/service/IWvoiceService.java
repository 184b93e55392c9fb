/*
 * Stores voice messages received through the official account.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WVoice;

/**
 * 公众号语音
 */
public interface IWvoiceService {

	void addEntity(WVoice voice);
}
