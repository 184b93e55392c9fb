package com.belvinex.biz.crm.service;

/**
 * 登录控制器和拦截器注入的服务，尚无调用的方法
 */
public interface IUserProgramService {
}
