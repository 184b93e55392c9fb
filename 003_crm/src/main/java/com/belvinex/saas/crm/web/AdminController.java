/*
 * Admin endpoints under /admin. The bare path renders the log/log view. logReport puts the
 * visit-log analysis rows for a date range into the request's Pagination with page size 50 and
 * total count 1. findCompany lets the service page company results for a date range at 25 rows per
 * page.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.LogAnalysis;
import com.belvinex.biz.crm.service.IAdminService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/admin")
public class AdminController extends BaseController {
	@Resource
	private IAdminService adminService;

	@RequestMapping
	public String index(String startDate,String endDate){
		return "log/log";
	}

	@RequestMapping("/logReport")
	@ResponseBody
	public Message logReport(String startDate,String endDate){
		Pagination page = getPage(request);
		List<LogAnalysis> logReportList = adminService.visitLogReport(startDate, endDate);
		page.setList(logReportList);
		page.setPageSize(50);
		page.setTotalCount(1);
		
	   return Message.success("success", page);
	}

	@RequestMapping("/findCompany")
	@ResponseBody
	public Message findCompany(String startDate,String endDate){
		 Pagination page=getPage(request);
		 page.setPageSize(25);
		 // The page size is set before the call so the service queries 25 rows, and the returned
		 // page replaces the local one.
		 page=adminService.findCompany(startDate, endDate, page);
		 return Message.success("success", page);
	}
}
