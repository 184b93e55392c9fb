package com.belvinex.biz.crm.service;

/**
 * 发送邮件（工作日志页面注入，还没有调用的方法）
 */
public interface ISendMailService {
}
