/*
 * Declares card recognition: JSON parameters in, a result map out.
 */
package com.belvinex.saas.crm.service;

import java.util.Map;

import net.sf.json.JSONObject;

public interface ICardRecognizeService {

	/**
	 * 识别名片信息
	 */
	public Map<String, Object> getInfo(JSONObject paramsObj);
	
}
