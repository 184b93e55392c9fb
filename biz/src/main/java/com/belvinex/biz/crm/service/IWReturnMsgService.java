package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WReturnMsg;

import java.util.List;

/**
 * 公众号的回复模板
 */
public interface IWReturnMsgService {

	/**
	 * 有关键字的自动回复
	 */
	List<WReturnMsg> findReturnMsg();

	/**
	 * 该类型的回复模板，没有时为null
	 */
	String findReturnMsgByType(String type);
}
