package com.belvinex.biz.crm.service;

/**
 * 活动参与者（公众号登录时注入，尚无调用的方法）
 */
public interface IWActionUserService {
}
