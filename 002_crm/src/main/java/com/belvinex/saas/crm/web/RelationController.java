/*
 * Maps the /relation path for related-record lists and holds an injected user service, but
 * declares no handler methods of its own.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.saas.crm.common.web.BaseController;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * <p>关联列表——controller</p>
 */
@Controller
@RequestMapping("/relation")
public class RelationController extends BaseController {

    @Resource
    private IUserService userService;

}
