/*
 * Generic persistence for WVoice records via BaseServiceImpl, keyed by the voice_id column.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WVoice;
import com.belvinex.biz.crm.service.IWvoiceService;

import org.springframework.stereotype.Service;

@Service("wvoiceService")
public class WvoiceServiceImpl extends BaseServiceImpl<WVoice> implements IWvoiceService {

	public WvoiceServiceImpl() {
		super(WVoice.class, "voice_id");
	}
}
