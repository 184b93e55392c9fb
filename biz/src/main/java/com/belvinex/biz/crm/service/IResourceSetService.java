/*
 * Reads and saves one user's resource-customer preference: getByUser returns it as a view object,
 * and updateResourceSet writes it.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.ResourceSetVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CResourceSet;

/**
 * 用户的资源客户偏好
 */
public interface IResourceSetService {

	ResourceSetVO getByUser(BUser user);

	/**
	 * 保存用户的行业和省份（多个以逗号分隔），每个用户一条
	 */
	void updateResourceSet(BUser user, CResourceSet resourceSet);
}
