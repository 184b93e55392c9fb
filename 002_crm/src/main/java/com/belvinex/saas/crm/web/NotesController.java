/*
 * Spring MVC controller under /notes for work-log notes: paged listing, create and update with
 * date-range validation, drafts, deletion, comments and a remembered list of mail recipients.
 * Apart from the index view, each handler passes the logged-in user from getCurrentUser to a
 * service and wraps the result in a Message. add and update both run validNotes first, which may
 * also change the notes' end time before the service sees it. initBinder controls how date fields
 * in the request are parsed before any handler runs.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.Notes;
import com.belvinex.biz.crm.model.NotesComment;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CMailLog;
import com.belvinex.biz.crm.pojo.CNotes;
import com.belvinex.biz.crm.pojo.CNotesComment;
import com.belvinex.biz.crm.service.IMailLogService;
import com.belvinex.biz.crm.service.INotesService;
import com.belvinex.biz.crm.util.date.DateUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/notes")
public class NotesController extends BaseController{
	@Resource
	private INotesService notesService;
	@Resource
	private IMailLogService mailLogService;
	
	@RequestMapping
	public String toIndex() {
		// Returns only the view name for the notes page; the data is loaded afterwards through
		// find.
		return "/notes/notes_index";
	}
	
	@RequestMapping("/find")
	@ResponseBody
	public Message find(@RequestBody QueryFilters queryFilters) {
		// The paging info comes from the posted filters, and the page the service returns replaces
		// it as the response body.
		Pagination page =queryFilters.getPage();
		BUser curUser=getCurrentUser();//获取当前登录人信息
		page=notesService.find(page, curUser, queryFilters);
		return Message.success("success", page);
	}
	
	@RequestMapping("/add")
	@ResponseBody
	public Message add(Notes notes) {
		// Validation messages return before the service is called; any exception after that
		// becomes the generic system error.
		try {
			Message validResult=validNotes(notes);
			if (validResult!=null) {
				return validResult;
			}
			CNotes note=notesService.create(notes, getCurrentUser());
			return Message.success("添加工作日志【"+ notes.getTitle() +"】成功", note);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return Message.error("系统错误");
		}
	}
	
	/**
	 * Returns null when the notes are valid, otherwise the error for the first failed check. For
	 * DAY notes it also copies startTime into endTime. Any type other than DAY or WEEK is checked
	 * against the month limit.
	 */
	private Message validNotes(Notes notes) {
		if (StringUtils.isEmpty(notes.getTitle())) {
			return Message.error("标题不能为空");
		}
		if (StringUtils.isEmpty(notes.getType())) {
			return Message.error("类型不能为空");
		}
		if (StringUtils.isEmpty(notes.getSummary())) {
			return Message.error("工作总结不能为空");
		}
		if(notes.getStartTime()==null){
			return Message.error("日期不能为空");
		}
		// getType cannot be null here because the empty-type check above already returned.
		if(notes.getType().equals("DAY")){
			notes.setEndTime(notes.getStartTime());
		}else{
			if(notes.getEndTime()==null){
				return Message.error("日期不能为空");
			}
			// Compares milliseconds, so equal start and end dates are allowed.
			if(notes.getStartTime().getTime()>notes.getEndTime().getTime()){
				return Message.error("起始日期不能大于截止日期");
			}
			int intervalDays=DateUtil.getIntervalDays(notes.getStartTime(), notes.getEndTime());
			if(notes.getType().equals("WEEK")){
				// A WEEK span is accepted for intervals 0 to 6; for example, an interval of 7 from
				// getIntervalDays is rejected.
				if(intervalDays<0 || intervalDays>=7){
					return Message.error("请选择时间区间为一周内");
				}
			}else{
				// The month branch allows intervals 0 to 30, so 30 passes and 31 is rejected.
				if(intervalDays<0 || intervalDays>30){
					return Message.error("请选择时间区间为一个月内");
				}
			}
		}
		return null;
	}

	@RequestMapping("/addToDraft")
	@ResponseBody
	public Message addToDraft(Notes notes) {
		try {
			// A draft needs only a title and skips validNotes, so dates and type may be missing.
			if (StringUtils.isEmpty(notes.getTitle())) {
				return Message.error("标题不能为空");
			}
			CNotes note=notesService.addToDraft(notes, getCurrentUser());
			return Message.success("保存日志【"+ notes.getTitle() +"】草稿成功", note);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return Message.error("系统错误");
		}
	}
	
	//获取日志明细
	@RequestMapping("/get")
	@ResponseBody
	public Message get(String noteId) {
		if (StringUtils.isEmpty(noteId)) {
			return Message.error("工作日志编号不能为空");
		}
		try {
			BUser curUser=getCurrentUser();
			Notes note=notesService.get(curUser,noteId);
			return Message.success("success", notesService.transfer(note));
		} catch (ServiceException ex) {
			return Message.error(ex.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return Message.error("系统错误");
		}
	}
	
	//修改日志明细
	@RequestMapping("/update")
	@ResponseBody
	public Message update(Notes notes) {
		try {
			// An update needs the id as well as everything validNotes checks.
			if (StringUtils.isEmpty(notes.getId())) {
				return Message.error("日志编号不能为空");
			}
			Message validResult=validNotes(notes);
			if (validResult!=null) {
				return validResult;
			}
			notesService.update(notes, getCurrentUser());
			return Message.success("修改工作日志【"+ notes.getTitle() +"】成功");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return Message.error("系统错误");
		}
	}
	
	//删除日志明细
	@RequestMapping("/delete")
	@ResponseBody
	public Message delete(String[] ids) {
		if (ids==null||ids.length==0) {
			return Message.error("参数错误");
		}
		try {
			// With several ids the message only gives the count; a single id has its title read
			// before deleteBatch is called.
			String content="删除"+ids.length+"个工作日志成功";
			if(ids.length==1){
				CNotes note=notesService.getEntityById(ids[0]);
				content="删除工作日志【"+ note.getTitle() +"】成功";
			}
			notesService.deleteBatch(getCurrentUser(),ids);
			return Message.success(content);
		} catch (ServiceException ex) {
			return Message.error("用户权限不足");
		}
	}
	
	//获取评论列表
	@RequestMapping("/findComment")
	@ResponseBody
	public Message findComment(String noteId) {
		if (StringUtils.isEmpty(noteId)) {
			return Message.error("日志编号不能为空");
		}
		// There is no try/catch here, so service exceptions reach the framework.
		List<NotesComment> commentList=notesService.findComment(getCurrentUser(),noteId);
		return Message.success("success", commentList);
	}
	
	//添加评论
	@RequestMapping("/addComment")
	@ResponseBody
	public Message addComment(CNotesComment comment) {
		notesService.addComment(getCurrentUser(),comment);
		return Message.success("添加评论成功");
	}
	
	//删除评论
	@RequestMapping("/deleteComment")
	@ResponseBody
	public Message deleteComment(String commentId) {
		// The service's boolean alone decides between the success and failure message.
		if (!notesService.deleteComment(getCurrentUser(), commentId)) {
			return Message.error("删除评论失败");
		}
		return Message.success("删除评论成功");
	}

	//获取草稿
	@RequestMapping("/getDraft")
	@ResponseBody
	public Message getDraft() {
		Map<String, String> draft=notesService.getDraft(getCurrentUser());
		return Message.success("success", draft);
	}
	
	//保存草稿
	@RequestMapping("/saveDraft")
	@ResponseBody
	public void saveDraft(String type,String draft) {
		// The handler returns void, so the client gets no Message back.
		notesService.saveDraft(getCurrentUser(),type,draft);
	}
	
	@RequestMapping("/findMailLog")
	@ResponseBody
	public Message findMailLog() {
		// "NOTES" is the type key shared by findMailLog, saveMailLog and clearMailLog.
		List<CMailLog> mailList=mailLogService.findByType(getCurrentUser(),"NOTES");
		return Message.success("success", mailList);
	}
	
	@RequestMapping("/saveMailLog")
	@ResponseBody
	public Message saveMailLog(String[]mails,String[]mailNames) {
		// mails and mailNames go to the service as two separate arrays, unchanged.
		mailLogService.saveByType(getCurrentUser(),"NOTES",mails,mailNames);
		return Message.success();
	}
	
	@RequestMapping("/clearMailLog")
	@ResponseBody
	public Message clearMailLog() {
		mailLogService.clear(getCurrentUser(),"NOTES");
		return Message.success();
	}
	
	@InitBinder
    public void initBinder(WebDataBinder binder) {
        // Every Date parameter is parsed as yyyy-MM-dd. Turning off lenient mode rejects
        // impossible dates such as month 13. Passing true lets an empty value bind as null, which
        // validNotes then reports as a missing date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);  
        binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
    }

}
