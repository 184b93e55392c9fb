/*
 * Extends the stored resource-customer record with its contact list and a purchase flag, so one
 * object carries both.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CResourceContacts;
import com.belvinex.biz.crm.pojo.CResourceCustomer;

import java.util.List;

/**
 * 资源客户的资料和联系人，未购买时联系方式已隐藏（如 138****5678）
 */
public class ResourceCustomerVO extends CResourceCustomer {

	private static final long serialVersionUID = 1L;

	private List<CResourceContacts> contactsList;

	/** 当前用户已购买（联系方式完整） */
	private Boolean isBuy;

	public List<CResourceContacts> getContactsList() {
		return contactsList;
	}

	public void setContactsList(List<CResourceContacts> contactsList) {
		this.contactsList = contactsList;
	}

	/**
	 * Returns the Boolean wrapper, so unboxing a flag that was never set throws a
	 * NullPointerException.
	 */
	public Boolean getIsBuy() {
		return isBuy;
	}

	public void setIsBuy(Boolean isBuy) {
		this.isBuy = isBuy;
	}
}
