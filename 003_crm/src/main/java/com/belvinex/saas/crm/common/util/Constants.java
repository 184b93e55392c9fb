/*
 * Shared constants: a cap of 10000 rows for exports, and the key strings under which the current
 * SaaS account, admin account, login mobile, cookie user ids and a missing-password notice are
 * looked up.
 */
package com.belvinex.saas.crm.common.util;

public class Constants {
	// 导出最多10000条
	public static final int EXPORT_MAX_PAGE_SIZE = 10000;
	/** 当前saas账号 */
    public static final String CURRENT_SAAS = "PC_CURRENT_USER";
    /** 当前管理后台账号 */
    public static final String ADMIN_USER = "ADMIN_USER";
    /** 当前登录手机 */
    public static final String USER_MOBILE = "USER_MOBILE";
    /** 当前一用户cookie信息 */
    public static final String COOKIE_USERID = "COOKIE_USERID";
    /** 当前后台用户姓名 */
    public static final String ADMIN_COOKIE_USERID = "ADMIN_COOKIE_USERID";
    /** 未设置密码提示信息 */
    public static final String PASSWORD_ISNULL = "PASSWORD_ISNULL";
}
