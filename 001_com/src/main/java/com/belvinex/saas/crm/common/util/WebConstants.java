/*
 * Shared web-layer constants: an export row cap, a comma separator, a property key for an
 * unresponse time, and session attribute names.
 */
package com.belvinex.saas.crm.common.util;

public class WebConstants {

	public final static int EXPORT_MAX_PAGE_SIZE = 10000;
	
	public final static String SPILT_SIGNAL = ",";
	public final static String KEY_UNRESPONSE_TIME = "weixin.unresponse.time";
    // session相关常量
    public static final String SESSION_WUSER = "xinhuoCurrentWUser";
    public static final String SESSION_USER = "xinhuoCurrentSAASUser";
    
}
