package com.belvinex.saas.crm.service;

/**
 * 小程序对接API
 */
public interface IWxappApiService {
}
