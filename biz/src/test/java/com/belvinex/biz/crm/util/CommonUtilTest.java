/*
 * Pins CommonUtil's template filling and Chinese-character detection through equality checks on
 * fixed inputs.
 */
package com.belvinex.biz.crm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * CommonUtil模板替换与中文判断测试
 */
public class CommonUtilTest {

	@Test
	public void buildContentByTemplate() {
		Map<String, String> data = new HashMap<String, String>();
		data.put("companyName", "贝文");
		// The "$2" must come out literally, so the value is not treated as a regex replacement
		// group.
		data.put("inviteUrl", "http://localhost/i?a=1&b=$2");
		assertEquals("贝文邀请你：http://localhost/i?a=1&b=$2 贝文",
				CommonUtil.buildContentByTemplate("${companyName}邀请你：${inviteUrl} ${companyName}", data));
		// A placeholder with no data entry, or null data, leaves the text unchanged, while a null
		// template gives an empty string.
		assertEquals("绑定：${BIND_URL}", CommonUtil.buildContentByTemplate("绑定：${BIND_URL}", data));
		assertEquals("注册：${REGISTER_URL}", CommonUtil.buildContentByTemplate("注册：${REGISTER_URL}", null));
		assertEquals("", CommonUtil.buildContentByTemplate(null, data));
	}

	@Test
	public void isContainChinese() {
		assertTrue(CommonUtil.isContainChinese("Room 5, 北京路"));
		// Full-width punctuation alone does not count as Chinese.
		assertFalse(CommonUtil.isContainChinese("Beijing Road，。"));
		assertFalse(CommonUtil.isContainChinese(""));
		assertFalse(CommonUtil.isContainChinese(null));
	}
}
