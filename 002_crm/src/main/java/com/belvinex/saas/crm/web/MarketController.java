/*
 * Maps the bare /market path, for any HTTP method, to the market index view, reading no input and
 * adding no model data.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.saas.crm.common.web.BaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 营销管理
 */
@Controller
@RequestMapping("/market")
public class MarketController extends BaseController {
    /**
     * 营销首页
     *
     * @return 营销首页视图
     */
    @RequestMapping
    public String toIndexPage() {
    	return "market/index";
    }

}
