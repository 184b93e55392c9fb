package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;

/**
 * 钉钉套件（ISV）：授权企业成为CRM团队，钉钉用户为团队成员
 */
public interface IDingService {

	/**
	 * 保存钉钉推送的套件票据
	 */
	void saveSuite(String suiteTicket);

	/**
	 * 企业授权套件：用临时授权码换永久授权码，建立团队并加入企业的用户
	 */
	void addCoupAndUser(String tmpAuthCode) throws ServiceException;

	/**
	 * 企业变更授权：更新授权信息，加入新增的用户
	 */
	void changeAuth(String corpId) throws ServiceException;

	/**
	 * 企业的JS-API票据
	 */
	String getJsTicket(String corpId) throws ServiceException;

	/**
	 * 企业中微应用的agentId
	 */
	String getAgenId(String corpId) throws ServiceException;

	/**
	 * 微应用免登：用免登授权码取钉钉用户，返回对应的CRM用户，没有时在企业的团队中新建
	 */
	BUser initUser(String corpId, String code) throws ServiceException;
}
