package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.ResourceCustomerVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CResourceContacts;
import com.belvinex.biz.crm.pojo.CResourceCustomer;

import java.util.List;

/**
 * 资源客户（销售线索）：联系人的手机、电话、邮箱在购买（订单已支付）后才完整显示
 */
public interface IResourceCustomerService {

	/**
	 * 符合用户资源偏好（行业、省份，未设置的不限）的资源客户，第一页20条，新的在前；用户已购买的联系方式完整
	 */
	Pagination find(BUser user) throws ServiceException;

	/**
	 * 资源客户的联系人，联系方式已隐藏
	 */
	List<CResourceContacts> findContacts(String resCustomerId);

	/**
	 * 资源客户的资料和联系人，联系方式已隐藏；不存在时为null
	 */
	ResourceCustomerVO getHideInfo(String resCustomerId);

	/**
	 * 资源客户的资料和联系人，联系方式完整（已支付的订单）；不存在时为null
	 */
	ResourceCustomerVO getBuyInfo(String resCustomerId);

	/**
	 * 未删除的资源客户
	 */
	CResourceCustomer getEntityById(String resCustomerId);
}
