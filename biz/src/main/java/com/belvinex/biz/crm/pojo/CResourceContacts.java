/*
 * Holds one contact person of a resource customer, linked by resCustomerId, with a name, a
 * position and three contact fields. It is a serializable bean with no access logic of its own, so
 * any hiding of the contact fields is done by calling code.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 资源客户的联系人：手机、电话、邮箱为隐藏的联系方式
 */
public class CResourceContacts implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resContactsId;

	private String resCustomerId;

	private String name;

	/** 职位 */
	private String position;

	/**
	 * mobile, telephone and email are plain Strings with no format check, and any of them may be
	 * null.
	 */
	private String mobile;

	private String telephone;

	private String email;

	public String getResContactsId() {
		return resContactsId;
	}

	public void setResContactsId(String resContactsId) {
		this.resContactsId = resContactsId;
	}

	public String getResCustomerId() {
		return resCustomerId;
	}

	public void setResCustomerId(String resCustomerId) {
		this.resCustomerId = resCustomerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
