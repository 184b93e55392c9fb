/*
 * Serves report pages for the current user's company, and only admins can see them. Both handlers
 * check the caller's admin flag first; any other caller gets the shared error view. The info
 * handler loads weekly, monthly and total per-employee sums for one data type. The list handler
 * regroups a flat report list by data type for the list view.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.biz.crm.model.ReprotView;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IReportService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/report")
public class ReportController extends BaseController {

	private static Logger log = LoggerFactory.getLogger(ReportController.class);

	@Resource
	private IReportService reportService;

	@RequestMapping("/info")
	public  String info(Model model , String type){
		BUser current_User = this.getCurrentUser();
		if(current_User.getIsAdmin()){
			 // All three queries use the caller's company and the same type. The three lists
			 // therefore describe one data type over different time spans.
			 List<ReprotView> weekList = reportService.weekSumGroupByEmp(current_User.getCompanyId(), type);
			 List<ReprotView> monthList = reportService.monthSumGroupByEmp(current_User.getCompanyId(), type);
			 List<ReprotView> sumList = reportService.sumGroupByEmp(current_User.getCompanyId(), type);
			 // The requested type goes back to the view so the page can show which data type the
			 // lists belong to.
			 model.addAttribute("dataType", type);
			 model.addAttribute("weekList", weekList);
			 model.addAttribute("monthList", monthList);
			 model.addAttribute("sumList", sumList);
			 return "report/info";
		}else{
			model.addAttribute("msg", "你不是管理员，无法查看。");
			log.error("非法进入");
			return "common/error";
		}
		
	}
	
	@RequestMapping("/list")
	public  String list(Model model ){
		
		BUser current_User = this.getCurrentUser();
		if(current_User.getIsAdmin()){
			List<ReprotView> reportList = reportService.reportList(current_User.getCompanyId());
			// LinkedHashMap keeps the data types in the order they first appear in the service
			// result. Each value is a two-slot array: index 0 holds the type's display name and
			// index 1 holds its list of rows.
			LinkedHashMap<String, Object[]>  reportMap = new LinkedHashMap<String, Object[]>(); 
			for (ReprotView reprotView : reportList) {
				Object [] objects = new Object[2];
				List<ReprotView> list = new ArrayList<>();
				// Example: rows A (type x), B (type y) and C (type x) give x -> [name from A, [A,
				// C]] and y -> [name from B, [B]]. The display name is taken only from the first
				// row of each type.
				if(reportMap.containsKey(reprotView.getDataType())){
					objects = reportMap.get(reprotView.getDataType());
					// The unchecked cast relies on index 1 always holding the list that the else
					// branch created for this type.
					list = (List<ReprotView>) objects[1];
					list.add(reprotView);
					objects[1] = list;
					reportMap.put(reprotView.getDataType(), objects);
				}else{
					objects[0] = reprotView.getDataTypeName();
					list.add(reprotView);
					objects[1] = list;	
					reportMap.put(reprotView.getDataType(), objects);
				}
				
			}
			
			model.addAttribute("reportMap", reportMap);
			return "report/list";
		}else{
			model.addAttribute("msg", "你不是管理员，无法查看。");
			return "common/error";
		}

	}
	
	
}
