package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.ResourceSetVO;
import com.belvinex.biz.crm.pojo.BUser;

/**
 * 用户的资源客户偏好
 */
public interface IResourceSetService {

	ResourceSetVO getByUser(BUser user);
}
