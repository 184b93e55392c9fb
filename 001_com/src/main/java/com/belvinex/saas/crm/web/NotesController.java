/*
 * Serves the pages and JSON actions for work notes of type DAY, WEEK or MONTH. View routes load a
 * note or a page of notes for the current user and pick a template, while add, draft, update and
 * comment routes check the bound Notes or comment and delegate to the notes service, returning a
 * Message. Each action passes the user from getCurrentUser to the service. Full saves go through
 * validNotes, which also fills endTime for daily notes, whereas drafts need only a title. Dates
 * bind as yyyy-MM-dd through this class's binder.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.Notes;
import com.belvinex.biz.crm.model.NotesComment;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CNotes;
import com.belvinex.biz.crm.pojo.CNotesComment;
import com.belvinex.biz.crm.service.INotesService;
import com.belvinex.biz.crm.service.ISendMailService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.util.date.DateUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/notes")
public class NotesController extends BaseController {
	@Resource
	private INotesService notesService;
	@Resource
	private ISendMailService sendMailService;
	@Resource
	private IUserService userService;
	
	@RequestMapping("/toAdd")
	public String toAdd(Model model) {
		BUser curUser = getCurrentUser();
		model.addAttribute("title", "新增日志");
		// The managers found for the current user are exposed to the add form as userList.
		List<BUser> userList = userService.findManager(curUser);
		model.addAttribute("userList", userList);
		return "/notes/add";
	}
	
	@RequestMapping("/toEdit")
	public String toEdit(Model model,String noteId) {
		if(StringUtils.isEmpty(noteId)){
			model.addAttribute("msg", "日志编号为空");
			return "/commmon/error";
		}
		BUser curUser = getCurrentUser();
		// A ServiceException from get is treated as lack of access and shows the noRight page
		// rather than the exception's message.
		try {
			Notes notes = notesService.get(curUser, noteId);
			model.addAttribute("notes", notesService.transfer(notes));
			return "notes/edit";
		} catch (ServiceException e) {
			return "notes/noRight";
		}
		
	}
	
	@RequestMapping(value="/toInfo")
	public String toInfo(Model model,String noteId) {
		if(StringUtils.isEmpty(noteId)){
			model.addAttribute("msg", "日志编号为空");
			return "/commmon/error";
		}
		try {
			BUser curUser=getCurrentUser();
			CNotes notes=notesService.get(curUser, noteId);
			
			model.addAttribute("title", "日志详情");
			model.addAttribute("notes", notesService.transfer(notes));
			
			// haveComment lets the view test for an empty comment list without inspecting it.
			List<NotesComment> commentList=notesService.findComment(getCurrentUser(), noteId);
			model.addAttribute("commentList", commentList);
			model.addAttribute("haveComment", !commentList.isEmpty());
			return "notes/info";
		} catch (ServiceException e) {
			model.addAttribute("msg", e.getMessage());
			return "/commmon/error";
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			model.addAttribute("msg", "系统错误");
			return "/commmon/error";
		}
	}
	
	@RequestMapping(value="/toList")
	public String toList(Model model) {
		return "notes/list";
	}
	
	@RequestMapping("/findByType")
	@ResponseBody
	public Message findByType(Pagination page,String type) {
		// Only the three literal type codes pass; any other spelling, including lower case, is
		// rejected before the service is called.
		if(!type.equals("DAY") && !type.equals("WEEK") && !type.equals("MONTH")){
			return Message.error("类型不存在");
		}
		BUser curUser = getCurrentUser();
		// The service fills and returns the page object, which is sent back as the success
		// payload.
		page=notesService.findByType(page, type, curUser);
		return Message.success("success",page);
	}
	
	@RequestMapping("/add")
	@ResponseBody
	public Message add(Notes notes) {
		try {
			// Validation runs first and may set endTime, so create receives a note whose date
			// range is complete.
			Message validResult=validNotes(notes);
			if(validResult!=null){
				return validResult;
			}
			CNotes note=notesService.create(notes, getCurrentUser());
			return Message.success(new StringBuilder("添加工作日志【").append(notes.getTitle()).append("】成功").toString(),note);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return Message.error("系统错误");
		}
	}
	
	/**
	 * Returns the first failing check as an error Message, or null when the note is valid; checks
	 * run title, type, summary, start date, then range rules. For DAY it copies startTime into
	 * endTime, so the argument is changed as a side effect and callers must run it before saving.
	 */
	private Message validNotes(Notes notes){
		
		if(StringUtils.isEmpty(notes.getTitle())){
			return Message.error("标题不能为空");
		}
		
		if(StringUtils.isEmpty(notes.getType())){
			return Message.error("类型不能为空");
		}
		
		if(StringUtils.isEmpty(notes.getSummary())){
			return Message.error("工作总结不能为空");
		}
		
		if(notes.getStartTime()==null){
			return Message.error("日期不能为空");
		}
		
		if(notes.getType().equals("DAY")){
			notes.setEndTime(notes.getStartTime());
		}else{
			
			if(notes.getEndTime()==null){
				return Message.error("日期不能为空");
			}
			
			// The start-after-end check runs before the interval rules, so a reversed range gets
			// this message instead of the range message.
			if(notes.getStartTime().getTime()>notes.getEndTime().getTime()){
				return Message.error("起始日期不能大于截止日期");
			}
			
			// For WEEK the interval from DateUtil must be 0 to 6, so a value of 7 is rejected; for
			// any other type, MONTH included, it may be 0 to 30, so 31 is rejected.
			int intervalDays=DateUtil.getIntervalDays(notes.getStartTime(), notes.getEndTime());
			
			if(notes.getType().equals("WEEK")){
				if(intervalDays<0 || intervalDays>=7){
					return Message.error("请选择时间区间为一周内");
				} 
			}else{
				if(intervalDays<0 || intervalDays>30){
					return Message.error("请选择时间区间为一个月内");
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * 保存日志草稿
	 * @param notes
	 * @return
	 */
	@RequestMapping("/addToDraft")
	@ResponseBody
	public Message addToDraft(Notes notes) {
		try {
			
			// Drafts skip validNotes, so type, summary and dates may be missing and endTime is not
			// filled for daily notes.
			if(StringUtils.isEmpty(notes.getTitle())){
				return Message.error("标题不能为空");
			}
			
			CNotes note=notesService.addToDraft(notes, getCurrentUser());
			return Message.success(new StringBuilder("保存日志【").append(notes.getTitle()).append("】草稿成功").toString(),note);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return Message.error("系统错误");
		}
	}
	
	
	@RequestMapping("/update")
	@ResponseBody
	public Message update(Notes notes) {
		try {
			// The id is checked first so that a note without one never reaches validation or the
			// service.
			if(StringUtils.isEmpty(notes.getId())){
				return Message.error("日志编号不能为空");
			}
			
			Message validResult=validNotes(notes);
			if(validResult!=null){
				return validResult;
			}
			
			notesService.update(notes, getCurrentUser());
			return Message.success(new StringBuilder("修改工作日志【").append(notes.getTitle()).append("】成功").toString());
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return Message.error("系统错误");
		}
	}
	
	
	/**
	 * 添加评论
	 * @param comment
	 * @return
	 */
	@RequestMapping("/addComment")
	@ResponseBody
	public Message addComment(CNotesComment comment){
		// No checks are made here; the bound comment goes to the service as is, and whatever it
		// returns is sent back as the payload.
		CNotesComment newComment=notesService.addComment(getCurrentUser(),comment);
		return Message.success("添加评论成功",newComment);
		
	}
	
	
	/**
	 * 删除评论
	 * @param commentId
	 * @return
	 */
	@RequestMapping("/deleteComment")
	@ResponseBody
	public Message deleteComment(String commentId){
		// A false result from the service becomes an error message; exceptions are not caught in
		// this method.
		if (!notesService.deleteComment(getCurrentUser(), commentId)) {
			return Message.error("删除评论失败");
		}
		return Message.success("删除评论成功");
		
	}
	
	@Override
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Dates carry no time part here, unlike the visit log binder; strict parsing plus the true
		// flag let a blank field bind as null, which validNotes then reports as a missing date.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false); // 指定日期格式不宽泛

		// true:允许输入空值，false:不能为空值
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
	}
	
}
