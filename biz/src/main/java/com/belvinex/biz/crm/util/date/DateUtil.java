/*
 * Converts between Date and text with SimpleDateFormat, and counts calendar days between two dates
 * in the JVM's default zone.
 */
package com.belvinex.biz.crm.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 按格式解析日期，为空或格式不对时为null
	 */
	public static Date StringToDate(String date, DateStyle dateStyle) {
		if (date == null || dateStyle == null) {
			return null;
		}
		// Non-lenient parsing rejects out-of-range fields, so with HH_MM "25:00" yields null while
		// "08:30" parses.
		SimpleDateFormat format = new SimpleDateFormat(dateStyle.getValue());
		format.setLenient(false);
		try {
			return format.parse(date.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 两个日期相差的天数（按日历日，结束早于开始时为负数）
	 */
	public static int getIntervalDays(Date startDate, Date endDate) {
		ZoneId zone = ZoneId.systemDefault();
		// Times of day are dropped before counting, so 23:00 on one day to 01:00 on the next gives
		// 1. A null date throws.
		return (int) ChronoUnit.DAYS.between(startDate.toInstant().atZone(zone).toLocalDate(), endDate.toInstant().atZone(zone).toLocalDate());
	}

	/**
	 * 按格式输出日期，日期为空时为null
	 */
	public static String DateToString(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
