package com.belvinex.biz.crm.service;

/**
 * 关注者的行为日志（微信回调注入，尚无调用的方法）
 */
public interface IWuserActionLogService {
}
