package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;

/**
 * 拜访报告
 */
public interface ICommunicationService {

	/**
	 * 按主题查找用户可见的拜访报告
	 */
	Pagination findAllCommunicationByName(BUser user, Pagination page, String name);

	/**
	 * 下一步行动时间已到、还没有提醒的拜访报告
	 */
	Pagination findRemaidComm(Pagination page);

	void updateEntity(CCommunication communication);
}
