/*
 * Carries a buyer's order for one resource customer from creation to payment. addTradeOrder and
 * getTradeOrder take the caller's ip along with the order. The two notice methods take the
 * platforms' raw callback parameters and are the calls that move an order to paid.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CTradeOrder;

import java.util.Map;

/**
 * 购买资源客户的订单和支付：支付宝当面付（alipay.trade.precreate）和微信扫码支付（统一下单，NATIVE）
 * 生成二维码，支付平台的异步通知验签通过后订单才改为已支付。
 * 验签（本机使用的方式，密钥为配置项）：支付宝为MD5方式，去掉sign、sign_type和空值后按参数名排序，
 * 以 k=v&k=v 连接后直接拼上 alipay_key 取MD5（小写）；微信支付为去掉sign和空值后按参数名排序，
 * 以 k=v&k=v 连接后拼上 &key=weixin_pay_key 取MD5（大写）。
 */
public interface ITradeOrderService {

	/**
	 * 查看订单：未支付时带支付宝、微信支付的二维码内容（缺少时向支付平台重新获取），
	 * 已支付时带资源客户的完整联系方式；订单不存在时抛出异常
	 */
	CTradeOrder getTradeOrder(String ip, CTradeOrder tradeOrder) throws ServiceException;

	/**
	 * 为资源客户生成订单并获取两个支付二维码；用户已有该资源客户未支付的订单时返回原订单，已支付的不能再买
	 */
	CTradeOrder addTradeOrder(String ip, BUser user, CTradeOrder tradeOrder) throws ServiceException;

	/**
	 * 支付宝异步通知：验签、核对订单和金额，交易成功时订单改为已支付；不通过时抛出异常
	 */
	void alipayNotice(Map<String, String> params) throws ServiceException;

	/**
	 * 微信支付异步通知：验签、核对订单和金额，支付成功时订单改为已支付；返回给微信的XML（SUCCESS 或 FAIL）
	 */
	String weixinNotice(Map<String, Object> params);

	/**
	 * Plain lookup by order id: it takes no ip and, unlike getTradeOrder, declares no exception.
	 */
	CTradeOrder getEntityById(String tradeOrderId);
}
