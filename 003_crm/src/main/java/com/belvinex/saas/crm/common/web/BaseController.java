package com.belvinex.saas.crm.common.web;

/**
 * 后台管理控制器的基类
 */
public class BaseController {

}
