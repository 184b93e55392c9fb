/*
 * Holds the business card of one contact: the customer and contact ids with their display names,
 * the contact's mobile and landline numbers, and the card image address. A contact can carry
 * several numbers of each kind, so each kind is kept in its own list.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.List;

/**
 * 名片：查看和修改的联系人姓名、公司、手机和电话
 */
public class CardMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids of the customer and the contact the card belongs to; the two name fields are for display
	 * only.
	 */
	private String customerId;

	private String contactsId;

	private String contactsName;

	private String customerName;

	/**
	 * Mobile numbers, separate from the landline numbers in phones. Both lists are null, not
	 * empty, until a setter is called.
	 */
	private List<String> mobiles;

	private List<String> phones;

	/** 名片图片 */
	private String imgUrl;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public String getContactsName() {
		return contactsName;
	}

	public void setContactsName(String contactsName) {
		this.contactsName = contactsName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public List<String> getMobiles() {
		return mobiles;
	}

	public void setMobiles(List<String> mobiles) {
		this.mobiles = mobiles;
	}

	public List<String> getPhones() {
		return phones;
	}

	public void setPhones(List<String> phones) {
		this.phones = phones;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
