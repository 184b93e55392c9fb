/*
 * Serves the personal mail-record page and its JSON endpoints, each one working on the records of
 * the logged-in user from BaseController. Listing, reading, updating and deleting go through
 * IUserMailRecordService; reads compare the record's owner with the current user here, while
 * update and delete pass the current user on to the service.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CUserMailRecord;
import com.belvinex.biz.crm.service.IUserMailRecordService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;

import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用户邮件Controller
 *
 */
@Controller
@RequestMapping("/mailrecord")
public class UserMailRecordController extends BaseController {

	@Resource
	private IUserMailRecordService userMailRecordService;

	/**
	 * 个人工作台—邮件记录主页
	 * 
	 */
	@RequestMapping
	public String index() {
		return "mailrecord/mailrecord_index";
	}

	/**
	 * 个人工作台- 邮件记录查询
	 * 
	 * @param queryType
	 *            分类
	 * @param queryValue
	 *            查询值
	 * @param page
	 *            分页
	 * @return 个人工作台的邮件记录列表
	 */
	@RequestMapping("/find")
	@ResponseBody
	public Message find(String queryType, String queryValue, Pagination page) {
		BUser curUser = getCurrentUser();
		// Lists only the current user's records, paged by the bound Pagination; queryType and
		// queryValue are not passed to the service.
		page = userMailRecordService.findByUser(page, curUser.getUserId());
		return Message.success("success", page);
	}

	/**
	 * 获取用户邮件记录通过主键
	 * 
	 * @param mailrecordId
	 *            邮件记录编号
	 * @return 邮件记录
	 */
	@RequestMapping("/get")
	@ResponseBody
	public Message get(String mailrecordId) {
		if (StringUtils.isEmpty(mailrecordId)) {
			return Message.error("邮件记录的编号不能为空");
		}
		CUserMailRecord record = userMailRecordService.getEntityById(mailrecordId);
		// A record owned by someone else gives the same error as one that does not exist, so
		// callers cannot tell the two apart.
		if (record == null || !getCurrentUser().getUserId().equals(record.getUserId())) {
			return Message.error("邮件记录不存在");
		}
		return Message.success("success", record);
	}

	/**
	 * 修改用户邮件记录
	 * 
	 * @param mailrecord
	 *            邮件记录信息
	 * @return 修改成功的提示, 若传入的邮件记录为空则提示参数不正确
	 */
	@RequestMapping("/update")
	@ResponseBody
	public Message update(CUserMailRecord mailrecord) {
		if (mailrecord == null) {
			return Message.error("参数不正确");
		}
		// The service receives the current user and returns false when it does not update, which
		// is reported as a missing record.
		if (!userMailRecordService.update(getCurrentUser(), mailrecord)) {
			return Message.error("邮件记录不存在");
		}
		return Message.success("修改邮件记录【" + mailrecord.getSubject() + "】成功");
	}

	/**
	 * 删除邮件(可多个删除)
	 * 
	 * @param ids
	 *            邮件编号的数组
	 * @return 删除成功
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public Message delete(String[] ids) {
		if (ids == null || ids.length == 0) {
			return Message.error("参数错误");
		}
		// 页面提示信息
		String content = "";
		// The subject is read before deleting, because it is needed for the message; for two or
		// more ids only the count is shown, such as 3 records.
		if (ids.length == 1) {
			CUserMailRecord mailRecord = userMailRecordService.getEntityById(ids[0]);
			content = "删除邮件记录【" + mailRecord.getSubject() + "】成功";
		} else {
			content = "删除" + ids.length + "个邮件记录成功";
		}
		// Deletion passes the current user with the ids, leaving the service to decide which
		// records it removes.
		userMailRecordService.deleteByIds(getCurrentUser(), ids);
		return Message.success(content);
	}

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Same strict yyyy-MM-dd binding as the user controller: invalid dates are rejected and
		// empty input binds as null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat,
				true));
	}

}
