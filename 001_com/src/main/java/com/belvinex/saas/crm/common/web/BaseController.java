package com.belvinex.saas.crm.common.web;

/**
 * 微信公众号站点控制器的基类
 */
public class BaseController {

}
