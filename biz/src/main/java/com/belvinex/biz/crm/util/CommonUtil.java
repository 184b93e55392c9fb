/*
 * Static helpers that check email and mobile formats, spot Han characters, fill ${key} templates
 * and turn HTML into plain text.
 */
package com.belvinex.biz.crm.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class CommonUtil {

	private static final Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

	private static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * 校验邮箱格式，为空返回false
	 */
	public static boolean isEmail(String email) {
		if (email == null || email.length() == 0) {
			return false;
		}
		// matches() needs the whole string to fit the pattern, not just a part of it.
		return EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * 是否含有中文（汉字），为空返回false
	 */
	public static boolean isContainChinese(String str) {
		if (str == null) {
			return false;
		}
		// Steps by code point, so characters outside the BMP are checked whole rather than as
		// surrogate halves.
		for (int i = 0; i < str.length(); ) {
			int cp = str.codePointAt(i);
			if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/**
	 * 按模板生成内容：${key}替换为data中的值，data中没有（或值为null）的保留原样；模板为空返回""
	 */
	public static String buildContentByTemplate(String template, Map<String, String> data) {
		if (template == null) {
			return "";
		}
		if (data == null || data.isEmpty()) {
			return template;
		}
		Matcher m = TEMPLATE_PATTERN.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = data.get(m.group(1));
			// quoteReplacement keeps $ and backslash in values literal. For example, "Hi ${name},
			// ${x}" with name=Li gives "Hi Li, ${x}".
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 是否为11位的手机号（1开头）
	 */
	public static boolean isMobile(String mobile) {
		// Surrounding spaces are trimmed first, so an 11-digit number starting with 1 passes even
		// when padded with spaces.
		return mobile != null && MOBILE_PATTERN.matcher(mobile.trim()).matches();
	}

	/**
	 * 生成指定长度的随机串，numberFlag为true时只含数字，否则含数字和字母
	 */
	public static String createRandom(boolean numberFlag, int length) {
		return RandomUtil.createRandom(numberFlag, length);
	}

	/**
	 * HTML转为纯文本：换行标签变为换行，去掉其他标签，还原常用的转义字符
	 */
	public static String htmlToTxt(String html) {
		if (html == null) {
			return null;
		}
		// Line-break tags become newlines before all other tags are stripped, so the breaks
		// survive.
		String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "");
		// &amp; is decoded last, so "&amp;lt;" ends as "&lt;", not "<".
		return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
	}

	/**
	 * HTML转为一行文字（导出Excel用）：同 htmlToTxt，换行变为空格
	 */
	public static String htmlToStr(String html) {
		String text = htmlToTxt(html);
		// Each newline, together with the whitespace around it, collapses into a single space.
		return text == null ? null : text.replaceAll("\\s*\n\\s*", " ");
	}
}
