/*
 * The five fixed kinds of newcomer guide. Each constant carries nothing but its name.
 */
package com.belvinex.biz.crm.model;

/**
 * 新手指引的类型：功能导航、邀请同事、关注公众号、设置密码、资源包
 */
public enum GuideType {
	FEATURE, INVITATION, QRCODE, PASSWORD, RESOURCE
}
