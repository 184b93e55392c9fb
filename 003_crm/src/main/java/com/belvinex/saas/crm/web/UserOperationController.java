/*
 * Backs the user-operations page, which tracks member activity and recall follow-ups. The search
 * form binds into UserActiveSearchVO, which is wrapped in a map under the key search for both the
 * paged table and the unpaged Excel export. The other handlers take a userId to list activity or
 * recall records, add a manual recall, drop a user or reactivate one. The add-recall and drop
 * handlers stamp the logged-in user from getCurrentUser. Date fields are parsed by the binder
 * registered at the end.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.UserActiveSearchVO;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.pojo.BgRecallRecord;
import com.belvinex.biz.crm.pojo.BgUserActiveInfo;
import com.belvinex.biz.crm.pojo.BgUserActiveRecord;
import com.belvinex.biz.crm.service.IUserOperationService;
import com.belvinex.biz.crm.util.POIExcelUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/userOperation")
public class UserOperationController extends BaseController {

    @Resource
    private IUserOperationService userOperationService;

    @RequestMapping
    public String index(){
        return "operation/operation_index";
    }
    
    @RequestMapping("/find")
    @ResponseBody
    public Message find(HttpServletRequest request, UserActiveSearchVO search){
    	Pagination page = getPage(request);
    	Map<String, Object> param = new HashMap<String, Object>();
    	param.put("search", search);
    	page = userOperationService.findUserActiveInfo(param, page);
        return Message.success("success", page);
    }
    
    @RequestMapping("/count")
    @ResponseBody
    public Message count() {
    	// reCount returns a text summary, which is logged at info level and also sent back as the
    	// payload.
    	String msg = userOperationService.reCount();
    	log.info(msg);
        return Message.success("success", msg);
    }
    
    @RequestMapping("/findUserActive")
    @ResponseBody
    public Message findUserActive(String userId) {
    	List<BgUserActiveRecord> uActiveRecords = userOperationService.findUserActive(userId);
        return Message.success("success", uActiveRecords);
    }
    
    @RequestMapping("/findRecallRecord")
    @ResponseBody
    public Message findRecallRecord(String userId, String recallCreateType) {
    	List<BgRecallRecord> recallRecords = userOperationService.findRecallRecord(userId, recallCreateType);
        return Message.success("success", recallRecords);
    }
    
    @RequestMapping("/addRecallRecord")
    @ResponseBody
    public Message addRecallRecord(BgRecallRecord recallRecord) {
    	try {
	    	AdminUser user = getCurrentUser();
	    	// Records added through this handler are always marked person and stamped with the
	    	// current user's id and name, overwriting whatever the client sent in those fields.
	    	recallRecord.setCreateType("person");
	    	recallRecord.setCreateById(user.getUserId());
	    	recallRecord.setCreateByName(user.getName());
	    	userOperationService.addRecallRecord(recallRecord);
	        return Message.success("success");
		} catch (Exception e) {
			e.printStackTrace();
			return Message.error();
		}
    }
    
    @RequestMapping("/drop")
    @ResponseBody
    public Message drop(String userId) {
    	AdminUser user = getCurrentUser();
    	// The operator's name, not its id, is passed along with the dropped user's id. Unlike in
    	// addRecallRecord, exceptions here are not caught.
    	userOperationService.dropUser(userId, user.getName());
        return Message.success("success");
    }
    
    @RequestMapping("/reactivated")
    @ResponseBody
    public Message reactivated(String userId) {
    	userOperationService.reactivated(userId);
        return Message.success("success");
    }
    
    @RequestMapping("/exportExcel")
	public void exportExcel(HttpServletResponse response, UserActiveSearchVO search){
    	// The content type and UTF-8 encoding are set first, so the plain-text fallback below
    	// shows its Chinese message correctly.
    	response.setContentType("text/html;charset=UTF-8");
    	response.setCharacterEncoding("UTF-8");
    	Map<String, Object> param = new HashMap<String, Object>();
    	param.put("search", search);
    	List<BgUserActiveInfo> list = userOperationService.findAllUserActiveInfo(param);
    	LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
    	fieldMap.put("companyName", "团队");
    	fieldMap.put("regTime", "团队注册时间");
    	fieldMap.put("name", "成员");
    	fieldMap.put("mobile", "手机");
    	fieldMap.put("email", "邮箱");
    	fieldMap.put("roleName", "角色");
    	fieldMap.put("source", "注册入口");
    	fieldMap.put("channel", "来源");
    	fieldMap.put("channelDetail", "来源详情");
    	fieldMap.put("userCreateTime", "成员加入时间");
    	fieldMap.put("lastActiveMsg", "最后活动");
    	fieldMap.put("unActiveDay", "未活跃天数");
    	fieldMap.put("sysLastRecallMsg", "系统运营");
    	fieldMap.put("lastRecallMsg", "人工运营");
    	fieldMap.put("isDeadUser", "是否放弃");
    	try {
    		// A null or empty result writes the 没有数据 text instead of a workbook. Any exception
    		// from either branch, including an IOException from the writer, is logged by its
    		// message only.
    		if(list!=null&&list.size()>0){
    			POIExcelUtil.listToExcel(list, fieldMap, "用户活动记录", response);
    		}else{
    			response.getWriter().println("没有数据");
    		}
    	} catch (Exception e) {
    		log.error(e.getMessage());
    	}
    }
    
    /**
     * Registers a yyyy-MM-dd parser for every Date bound by this controller's handlers. Strict
     * mode rejects impossible values, so day 30 of month 02 fails instead of rolling into March.
     * Because allowEmpty is true, a blank field binds as null.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setLenient(false);
		binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
    }
}
