/*
 * Declares one call that stores a contact string with advice text and returns nothing.
 */
package com.belvinex.biz.crm.service;

/**
 * 访客意见反馈
 */
public interface IAdviseService {

	void add(String contactInfo, String advise);
}
