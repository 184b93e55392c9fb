/*
 * Serves the summary-report page and JSON endpoints under /summary: paged listing, create, read,
 * edit, delete, batch delete, and loading and saving a per-user draft. Each data endpoint takes
 * the signed-in user from getCurrentUser and passes it to ISummaryReportService, which does the
 * storage. Edit and delete compare that user's id with the stored report's owner before acting.
 * Dates bound from forms go through the strict yyyy-MM-dd editor set up in initBinder. A
 * successful add also sends a notice mail when a copy address is given.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.biz.message.service.MailSendService;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CSummaryReport;
import com.belvinex.biz.crm.service.ISummaryReportService;
import com.belvinex.biz.crm.util.date.DateUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/summary")
public class SummaryReportController extends BaseController {

	@Resource
	private ISummaryReportService summaryReportService;

	@Resource
	private MailSendService mailSendService;

	@RequestMapping
	public String toIndexPage() {
		return "summary/summary_index";
	}

	@RequestMapping("/find")
	@ResponseBody
	public Message find(@RequestBody QueryFilters queryFilters) {
		// A request without paging info falls back to a Pagination built from 1 and 20; the page
		// the service returns replaces the local one.
		Pagination page = queryFilters.getPage();
		if (page == null) {
			page = new Pagination(1L, 20L);
		}
		BUser curUser = getCurrentUser();
		page = summaryReportService.find(page, curUser, queryFilters);
		return Message.success("success", page);
	}

	@RequestMapping("/add")
	@ResponseBody
	public Message add(CSummaryReport summary) {
		// The first missing field decides the error, checked in this order: title, cycle, begin
		// date, end date, content.
		if (StringUtils.isEmpty(summary.getTitle())) {
			return Message.error("标题不能为空");
		}
		if (StringUtils.isEmpty(summary.getCycle())) {
			return Message.error("周期不能为空");
		}
		if (summary.getBeginTime() == null) {
			return Message.error("起始日期不能为空");
		}
		if (summary.getEndTime() == null) {
			return Message.error("截止日期不能为空");
		}
		if (StringUtils.isEmpty(summary.getSummary())) {
			return Message.error("内容不能为空");
		}
		BUser curUser = getCurrentUser();
		// The report is stored before the mail is tried, and sendMail swallows its own exceptions,
		// so a mail failure neither undoes the save nor changes the success reply.
		summaryReportService.add(summary, curUser);
		sendMail(curUser, summary);
		return Message.success("添加成功");
	}

	/**
	 * Sends the add_summ template only to the report's copy address. For user A and title T, the
	 * mail subject is A, a colon, today's date as yyyy/MM/dd, then 总结报告_T. The template's own
	 * subject entry puts a space before T instead. A null name prints as the text null through
	 * String.valueOf.
	 */
	private void sendMail(BUser user, CSummaryReport summary) {
		try {
			Map<String, String> data = new HashMap<String, String>();
			String mailSubject = new StringBuilder(String.valueOf(user.getName())).append(":")
					.append(DateUtil.DateToString(new Date(), "yyyy/MM/dd"))
					.append("总结报告_").append(summary.getTitle()).toString();
			data.put(
					"subject",
					new StringBuilder(String.valueOf(user.getName()))
							.append(":")
							.append(DateUtil.DateToString(new Date(),
									"yyyy/MM/dd")).append(" ")
							.append(summary.getTitle()).toString());
			data.put("userName", user.getName());
			data.put("companyName", user.getCompanyName());
			data.put("title", summary.getTitle());
			data.put("cycle", summary.getCycle());
			data.put("beginTime",
					DateUtil.DateToString(summary.getBeginTime(), "yyyy-MM-dd"));
			data.put("endTime",
					DateUtil.DateToString(summary.getEndTime(), "yyyy-MM-dd"));
			data.put("summary", summary.getSummary());
			data.put("nextPlan", summary.getNextPlan());
			data.put("otherIssue", summary.getOtherIssue());
			// 知会人的邮箱不为空的情况下
			if (!StringUtils.isEmpty(summary.getCopyemail())) {
				mailSendService.send("saas", "add_summ",
						summary.getCopyemail(), data, mailSubject);// 邮件模板
			}
		} catch (Exception e) {
			// 不影响程序执行
			e.printStackTrace();
		}
	}

	@RequestMapping("/get")
	@ResponseBody
	public Message get(String summaryId) {
		if (StringUtils.isEmpty(summaryId)) {
			return Message.error("编号不能为空");
		}
		// Because the current user is passed along with the id, any null result becomes the
		// not-found error.
		CSummaryReport summary = summaryReportService.getByUserAndId(getCurrentUser(), summaryId);
		if (summary != null) {
			return Message.success("success", summary);
		} else {
			return Message.error("总结报告不存在");
		}
	}

	@RequestMapping("/change")
	@ResponseBody
	public Message change(CSummaryReport summary) {
		if (StringUtils.isEmpty(summary.getId())) {
			return Message.error("编号不能为空");
		}
		if (StringUtils.isEmpty(summary.getTitle())) {
			return Message.error("标题不能为空");
		}
		if (StringUtils.isEmpty(summary.getCycle())) {
			return Message.error("周期不能为空");
		}
		if (summary.getBeginTime() == null) {
			return Message.error("起始日期不能为空");
		}
		if (summary.getEndTime() == null) {
			return Message.error("截止日期不能为空");
		}
		if (StringUtils.isEmpty(summary.getSummary())) {
			return Message.error("内容不能为空");
		}
		// Ownership is read from the stored record; an unknown id gets the same no-permission
		// reply as another user's report.
		CSummaryReport old = summaryReportService.getEntityById(summary.getId());
		if (old == null || !getCurrentUser().getUserId().equals(old.getUserId())) {
			return Message.error("你没有修改该总结报告的权限");
		}

		summaryReportService.updateEntitySelective(summary);
		return Message.success("编辑总结报告成功");
	}

	@RequestMapping("/delete")
	@ResponseBody
	public Message delete(String summaryId) {
		// Another user's report is refused before the not-found case is checked; the success text
		// quotes the deleted report's title.
		CSummaryReport summary = summaryReportService.getEntityById(summaryId);
		if (summary != null && !getCurrentUser().getUserId().equals(summary.getUserId())) {
			return Message.error("你没有删除该总结报告的权限");
		}
		if (summary != null) {
			summaryReportService.delete(summaryId);
			return Message.success(new StringBuilder("删除【").append(
					summary.getTitle()).append("】总结报告成功").toString());
		} else {
			return Message.error("需要删除的总结报告不存在");
		}
	}

	@RequestMapping("/deleteBatch")
	@ResponseBody
	public Message deleteBatch(@RequestBody List<String> summaryIds) {
		// Ids that are missing or owned by someone else are skipped without error, and the
		// reported count is the size of the submitted list.
		for (String summaryId : summaryIds) {
			CSummaryReport summary = summaryReportService
					.getEntityById(summaryId);
			if (summary != null && getCurrentUser().getUserId().equals(summary.getUserId())) {
				summaryReportService.delete(summaryId);
			}
		}
		return Message.success(new StringBuilder("删除选中的")
				.append(summaryIds.size()).append("个总结报告成功").toString());
	}

	@RequestMapping("/getDraft")
	@ResponseBody
	public Message getDraft() {
		Map<String, String> draft = summaryReportService
				.getDraft(getCurrentUser());
		return Message.success("success", draft);
	}

	@RequestMapping("/saveDraft")
	@ResponseBody
	public void saveDraft(String type, String draft) {
		summaryReportService.saveDraft(getCurrentUser(), type, draft);
	}

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Strict parsing makes a day such as the 30th of February fail instead of rolling into
		// March; the true flag binds an empty field as null, which add and change reject.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
		binder.registerCustomEditor(Date.class, new CustomDateEditor(
				dateFormat, true));
	}

}
