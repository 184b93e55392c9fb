/*
 * Holds one purchase order for a resource customer: buyer, item, amount, payment status and
 * method, the platform's trade number, and the scan-to-pay QR content for Alipay and WeChat Pay.
 * It also records when the order was created and when it was paid. It is a serializable bean with
 * unchecked setters. Moving an order from unpaid to paid therefore means setting orderStatus,
 * tradeNo and payTime together in the calling code.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 购买资源客户的订单：订单编号即支付宝、微信支付的商户订单号
 */
public class CTradeOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tradeOrderId;

	private String companyId;

	/** 购买人 */
	private String userId;

	private String userName;

	/**
	 * resCustomerId links to the purchased CResourceCustomer; resCustomerName is a copy set beside
	 * it.
	 */
	private String resCustomerId;

	private String resCustomerName;

	/** 金额（分） */
	private Integer totalFee;

	/** UNPAID 未支付，PAID 已支付 */
	private String orderStatus;

	/** 支付方式：ALIPAY, WEIXIN */
	private String payType;

	/** 支付平台的交易号 */
	private String tradeNo;

	/** 支付宝扫码支付的二维码内容 */
	private String alipayQrCode;

	/** 微信扫码支付的二维码内容（code_url） */
	private String weixinQrCode;

	private Date createTime;

	private Date payTime;

	public String getTradeOrderId() {
		return tradeOrderId;
	}

	public void setTradeOrderId(String tradeOrderId) {
		this.tradeOrderId = tradeOrderId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getResCustomerId() {
		return resCustomerId;
	}

	public void setResCustomerId(String resCustomerId) {
		this.resCustomerId = resCustomerId;
	}

	public String getResCustomerName() {
		return resCustomerName;
	}

	public void setResCustomerName(String resCustomerName) {
		this.resCustomerName = resCustomerName;
	}

	public Integer getTotalFee() {
		// The amount is in the smallest currency unit, so 1999 means 19.99. It is an Integer, so
		// it may be null.
		return totalFee;
	}

	public void setTotalFee(Integer totalFee) {
		this.totalFee = totalFee;
	}

	public String getOrderStatus() {
		// A plain String, so a value outside the two listed codes is accepted. Compare it with
		// equals, not ==.
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public String getAlipayQrCode() {
		return alipayQrCode;
	}

	public void setAlipayQrCode(String alipayQrCode) {
		this.alipayQrCode = alipayQrCode;
	}

	public String getWeixinQrCode() {
		return weixinQrCode;
	}

	public void setWeixinQrCode(String weixinQrCode) {
		this.weixinQrCode = weixinQrCode;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getPayTime() {
		// Returns the stored Date itself; it is set separately from orderStatus.
		return payTime;
	}

	public void setPayTime(Date payTime) {
		this.payTime = payTime;
	}
}
