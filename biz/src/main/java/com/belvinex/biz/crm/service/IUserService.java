package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;

import java.util.List;
import java.util.Map;

public interface IUserService {

	BUser getEntityById(String userId);

	BUser getById(String userId);

	/**
	 * 账号下启用的用户（每个团队一个）
	 */
	List<BUser> findVaildUser(String accountId);

	/**
	 * 账号下最近一次登录的用户
	 */
	BUser getLastLoginUser(String accountId);

	/**
	 * 团队名称对应的管理员
	 */
	List<BUser> findCompanyAdminByName(String companyName);

	/**
	 * PC注册团队，参数 CODE, COMPANYNAME, MOBILE, USERNAME, EMAIL；团队已存在时错误码 COMPANY_EXISTS
	 */
	BUser registerByPC(Map<String, Object> paraMap) throws AppleException;

	/**
	 * 手机页面注册团队，参数同 registerByPC
	 */
	BUser registerByH5(Map<String, Object> paraMap) throws AppleException;
}
