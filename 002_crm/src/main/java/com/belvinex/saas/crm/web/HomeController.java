/*
 * Serves the home view and three JSON feeds for it, each keyed on the current user's id from
 * BaseController. findTotalCount gets target-versus-actual counts per module and turns them into
 * labelled view objects with a percentage. findTodayTask pages today's tasks at a fixed size.
 * findDynamic returns recent operation logs, relabelling the caller's own entries.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.OperateLog;
import com.belvinex.biz.crm.model.TotalCount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IHomeService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.vo.TotalCountVO;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/home")
public class HomeController extends BaseController {
	
	@Resource
	private IHomeService homeService;
	@Resource
	private IWeixinUserService weixinUserService;
	/**
	 * The server always uses this page size for today's tasks, whatever size the request asks for.
	 */
	private static final int PAGE_SIZE = 5; 

	@RequestMapping
	public String index() {
		return "home/index";
	}

	@RequestMapping("/findTotalCount")
	@ResponseBody
	public Message findTotalCount(String interval) {
		// Only a missing value defaults to "lastWeek". An empty string is passed on as given.
		if (interval == null) {
			interval = "lastWeek";
		}
		
		BUser curUser = getCurrentUser();
		List<TotalCount> totalCountList =homeService.findTotalCount(curUser.getUserId(), interval);
		List<TotalCountVO> totalCountVOList = transferToVO(totalCountList); 
		return Message.success("success", totalCountVOList);
	}
	
	private List<TotalCountVO> transferToVO(List<TotalCount> totalCountList) {
		List<TotalCountVO> totalCountVOList = new ArrayList<>();
		for (TotalCount totalCount : totalCountList) {
			TotalCountVO totalCountVO = new TotalCountVO();
			
			String type = totalCount.getType();
			int target = totalCount.getTarget();
			int num = totalCount.getNum();
			
			// Known type codes map to module labels. Any other code, not only a market one, is
			// labelled as the market module.
			if (type.equals("customer")) {
				totalCountVO.setModuleName("客户");
			} else if (type.equals("contacts")) {
				totalCountVO.setModuleName("联系人");
			} else if (type.equals("communication")) {
				totalCountVO.setModuleName("拜访报告");
			} else if (type.equals("opportunity")) {
				totalCountVO.setModuleName("商机");
			} else if (type.equals("service")) {
				totalCountVO.setModuleName("售后");
			} else {
				totalCountVO.setModuleName("市场");
			}

			
			totalCountVO.setTarget(target);
			totalCountVO.setTotal(num);
			// -1 in either target or count marks the figure as unavailable, and the percentage is
			// then also -1.
			if (target == -1 || num == -1) {
				totalCountVO.setPercent(-1);
			} else {
				if (target == 0) {
					// A zero target counts as fully met, so the percentage is 100 whatever the
					// count.
					totalCountVO.setPercent(100);
				} else {
					// Integer division truncates and is not capped, e.g. count 2 of target 3 gives
					// 66 and count 7 of target 3 gives 233.
					totalCountVO.setPercent(num * 100 / target);
				}
				
			}
			
			totalCountVOList.add(totalCountVO);
		}
		
		return totalCountVOList;
	}

	@RequestMapping("/findTodayTask")
	@ResponseBody
	public Message findTodayTask(Pagination page) {
		// The page size is forced before the service call, so only the bound page number still
		// comes from the request.
		page.setPageSize(PAGE_SIZE);
		String userId = getCurrentUser().getUserId();
		page = homeService.findTodayTask(page, userId);
		return Message.success("success", page);
	}
	
	@RequestMapping("/findDynamic")
	@ResponseBody
	public Message findDynamic() {
		
		String userId = getCurrentUser().getUserId();
		List<OperateLog> operateLogList = homeService.findOperateLog(userId);
		for (OperateLog operateLog : operateLogList) {
			// Entries written by the caller get the display name "你". Other users' names are left
			// as the service returned them.
			if (userId.equals(operateLog.getUserId())) {
				operateLog.setUserName("你");
			}
		}
		return Message.success("success", operateLogList);
	}
}
