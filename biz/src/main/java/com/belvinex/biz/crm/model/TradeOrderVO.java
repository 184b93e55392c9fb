/*
 * Extends the stored trade order with the resource customer being bought, so the payment page gets
 * the order and the customer in one object.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CTradeOrder;

/**
 * 支付页面的订单：带购买的资源客户，已支付时联系方式完整
 */
public class TradeOrderVO extends CTradeOrder {

	private static final long serialVersionUID = 1L;

	private ResourceCustomerVO resourceCustomer;

	public ResourceCustomerVO getResourceCustomer() {
		return resourceCustomer;
	}

	public void setResourceCustomer(ResourceCustomerVO resourceCustomer) {
		this.resourceCustomer = resourceCustomer;
	}
}
