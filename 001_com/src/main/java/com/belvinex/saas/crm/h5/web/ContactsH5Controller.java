/*
 * Handles the contact screens under /h5/contacts. Page handlers fill a Spring Model and return a
 * view name, while @ResponseBody handlers return a Message built with Message.success or
 * Message.error. Most handlers first read the logged-in user with getCurrentUser from the base
 * class and pass it to the injected services, which do the lookups, permission checks and writes.
 * Failed validation and known ServiceException or AppleException codes become error messages with
 * user-facing text rather than thrown exceptions. Excel import parses the upload, opens a progress
 * record keyed by MODULE_TYPE and the user id, then hands the rows to the contacts service;
 * importProgress reads back the record under that same key.
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CContactsShare;
import com.belvinex.biz.crm.pojo.CContactsTag;
import com.belvinex.biz.crm.pojo.CContactsTask;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.IContactsTagService;
import com.belvinex.biz.crm.service.IContactsUserTagService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IImportProgressService;
import com.belvinex.biz.crm.service.IPushDataService;
import com.belvinex.biz.crm.util.POIExcelUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description 联系人controller
 */
@Controller
@RequestMapping("/h5/contacts")
public class ContactsH5Controller extends BaseController {
    
    @Resource
    private IContactsService contactsService;
    
    @Resource
    private ICustomerService customerService;
    
    @Resource
    private IContactsTagService contactsTagService;
    
    @Resource
    private IContactsUserTagService contactsUserTagService;
    
    @Resource
    private IImportProgressService importProgressService;
    
    /**
     * Does the per-record permission checks in get and findTab, each taking a module name
     * ("contacts" or "opportunity"), a record id and the current user.
     */
    @Resource
    private IPushDataService pushDataService;
    
    //模块名称
    private static final String MODULE_TYPE = "CONTACTS";
    
    /**
     * Supplies only the communication history shown on the detail page.
     */
    @Resource
    private ICommunicationService communicationService;
    
    /**
     * 跳转至联系人列表页
     */
    @RequestMapping("/list")
    public String toListPage(Model model) {
        // The title is added before the user and filters are loaded, so it is in the model on
        // every path.
        model.addAttribute("title", "联系人列表");
        BUser curUser = this.getCurrentUser();
        
        // The report filter depends on the current user, so each user gets their own filter
        // options in the page.
        Map<String, Object> condition = contactsService.getReportFilter(curUser);
        model.addAttribute("condition", condition);
        
        // The first page always opens at page 1; its size comes from the h5_page_size setting and
        // falls back to 10 when the setting is absent.
        Pagination page = new Pagination(1, PropertyConfigurer.getInteger("h5_page_size", 10));
        // A null filter set asks the service for the user's unfiltered list; later pages and
        // filtered queries go through the find endpoint instead.
        page = contactsService.find(page, curUser, null);
        model.addAttribute("contactsPage", page);        
        
        return "h5/contacts/contacts_list";
    }
    
    /**
     * 跳转至联系人详情页
     */
    @RequestMapping("/detail")
    public String toDetailPage(Model model, String contactsId) {
        model.addAttribute("title", "联系人详情");
        BUser curUser = this.getCurrentUser();
        
        // A blank id returns the error view before any service call, so no lookup runs with an
        // empty key.
        if (StringUtils.isBlank(contactsId)) {
            return "/h5/common/error";
        }
        
        CContacts contacts = contactsService.getCusContacts(contactsId);
        model.addAttribute("contacts", contacts);
        
        // The customer is looked up with the current user as well as the contact's customer id, so
        // what it returns depends on that user's access.
        CCustomer customer = customerService.getByUserAndId(curUser, contacts.getCustomerId());
        model.addAttribute("customer", customer);
        
        // The communications, tasks and share members below are each scoped to the current user
        // and this contact id.
        List<CCommunication> communications = communicationService.findByContacts(curUser, contactsId);
        model.addAttribute("communications", communications);
        
        List<CContactsTask> contactsTasks = contactsService.findTask(curUser, contactsId);
        model.addAttribute("contactsTasks", contactsTasks);
        
        List<CContactsShare> contactsShares = contactsService.findContactsShareEmployee(curUser, contactsId);
        model.addAttribute("contactsShares", contactsShares);
        
        return "h5/contacts/contacts_detail";
    }
    
    /**
     * 跳转至新建联系人页
     */
    @RequestMapping("/toAdd")
    public String toAddPage(Model model, String customerId, String customerName) {
        model.addAttribute("title", "新增联系人");
        // Both id and name must be non-blank to lock the form to a customer; if only one is given,
        // customerFlag is false and neither value reaches the page.
        if (StringUtils.isNotBlank(customerId) && StringUtils.isNotBlank(customerName)) {
            model.addAttribute("customerFlag", true);
            model.addAttribute("customerId", customerId);
            model.addAttribute("customerName", customerName);
        } else {
            model.addAttribute("customerFlag", false);
        }
        
        return "h5/contacts/contacts_add";
    }
    
    /**
     * 跳转至编辑联系人页
     */
    @RequestMapping("/toEdit")
    public String toEditPage(Model model, String contactsId) {
        model.addAttribute("title", "编辑联系人");
        
        // Same guard as the detail page: a blank id shows the error view and skips the lookup.
        if (StringUtils.isBlank(contactsId)) {
            return "/h5/common/error";
        }
        
        CContacts contacts = contactsService.getCusContacts(contactsId);
        model.addAttribute("contacts", contacts);
        
        return "h5/contacts/contacts_edit";
    }
    
    /**
     * 根据过滤条件查询联系人列表
     */
    @RequestMapping("/find")
    @ResponseBody
    public Message find(@RequestBody QueryFilters queryFilters) {
        // The client may leave out paging in the JSON body; a null page is replaced by page 1 with
        // the configured h5 page size.
        Pagination page = queryFilters.getPage();
        if (page == null) {
            page = new Pagination(1, PropertyConfigurer.getInteger("h5_page_size", 10));
        }
        BUser curUser = this.getCurrentUser();
        // The service returns the filled page, which replaces the local reference and becomes the
        // response payload.
        page = contactsService.find(page, curUser, queryFilters);
        
        return Message.success("success", page);
    }
    
    /**
     * 创建联系人
     */
    @RequestMapping("/add")
    @ResponseBody
    public Message add(HttpServletRequest request,CContacts contacts) {
        // 必填项校验
        if (StringUtils.isEmpty(contacts.getName())) {
            //名字为空
            return Message.error("姓名不能为空");
        }
        
        // A company counts as missing only when both id and name are empty; the free text typed in
        // the search box (customerSearchKey) then becomes the company name, and only if that is
        // empty too is the request rejected.
        if (StringUtils.isEmpty(contacts.getCustomerId()) && StringUtils.isEmpty(contacts.getCustomerName())) {
            //客户为空
            String searchKey = request.getParameter("customerSearchKey");
            if(StringUtils.isEmpty(searchKey)){
                return Message.error("公司不能为空");
            }
            contacts.setCustomerName(searchKey);
        }
        
        // The create type is set just before saving, so any value the client sent is overwritten.
        try {
            //创建类型
            contacts.setCreateType("PC");
            contacts = contactsService.createContacts(this.getCurrentUser(), contacts);
        } catch (ServiceException e) {
            // Two service codes get their own text: CUSTOMER_NULL reuses the empty-company
            // message, and CUSTOMER_EXIST adds the service message to a hint about asking the
            // owner to add the user as a member; any other code is printed and reported as a
            // generic failure.
            if("CUSTOMER_NULL".equals(e.getCode())){
                return Message.error("公司不能为空");
            }else if("CUSTOMER_EXIST".equals(e.getCode())){
                return Message.error(e.getMessage()+"，请联系负责人添加你为参与成员后方可添加联系人");
            }
            e.printStackTrace();
            return Message.error("添加联系人失败");
        }
        // The name in the success text comes from the object returned by createContacts, not from
        // the submitted form.
        String content = "添加联系人【"+contacts.getName()+"】成功";
        return Message.success(content, contacts);
    }
    
    /**
     * 修改联系人
     */
    @RequestMapping("/update")
    @ResponseBody
    public Message update(CContacts contacts) {
        // 必填项校验
        if ("".equals(contacts.getName())) {
            // Only an empty string is rejected here; a name that did not bind at all (null) passes
            // this check.
            return Message.error("姓名不能为空");
        }
        
        if ("".equals(contacts.getPhone()) && "".equals(contacts.getMobile())) {
            // The request is rejected only when both numbers are empty strings, so either one
            // alone is enough.
            return Message.error("电话和手机不能同时为空");
        }
        
        if (contacts == null || StringUtils.isEmpty(contacts.getContactsId())) {
            // Without a contactsId the service would have no record to update, so the request
            // stops here.
            return Message.error("参数错误");
        }
        
        // The updated entity returned by the service supplies the name in the success text.
        contacts = contactsService.updateContacts(this.getCurrentUser(), contacts);
        String content = "编辑联系人【"+contacts.getName()+"】成功";
        return Message.success(content, contacts);
    }
    
    /**
     * 删除联系人
     * @param ids 选中的联系人ID列表
     */
    @RequestMapping("/delete")
    @ResponseBody
    public Message delete(String[] ids) {
        // A missing or empty id array is rejected before any lookup or delete.
        if (ids == null || ids.length == 0) {
            return Message.error("请选择联系人");
        }
        
        String content = "";
        // With one id, the name is read before the delete so the message can include it; with
        // several ids only the count is used, e.g. 3 ids give a message about deleting 3 selected
        // contacts.
        if(ids.length == 1){
            CContacts contacts = contactsService.getEntityById(ids[0]);
            content = "删除联系人【" + contacts.getName() + "】成功";
        }else{
            content = "删除选中的" + ids.length + "个联系人成功";
        }
        
        try {
            contactsService.deleteContacts(this.getCurrentUser(), ids);
        } catch (ServiceException e) {
            // Both branches return the exception message; an exception other than NoRight is also
            // printed first.
            if("NoRight".equals(e.getCode())){
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
            return Message.error(e.getMessage());
        }
        return Message.success(content);
    }
    
    /**
     * 转移负责人
     * @param dataId 要转移的联系人ID数组
     * @param toUserId 联系人负责人ID
     */
    @RequestMapping("/changeCharge")
    @ResponseBody
    public Message changeCharge(String[] dataId, String toUserId) {
        // Both the contact ids and the target user are required before the service is called.
        if (dataId == null || dataId.length == 0) {
            return Message.error("请选择联系人");
        }
        
        if (StringUtils.isEmpty(toUserId)) {
            return Message.error("请选择成员");
        }
        
        try {
            // Only a NoRight exception returns an error; other ServiceExceptions are printed and
            // the flow goes on to the success message.
            contactsService.changeCharge(this.getCurrentUser(), toUserId, dataId);
        } catch (ServiceException e) {
            if("NoRight".equals(e.getCode())){
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
        }
        
        String content = "";
        // The message uses the contact's name for a single id and the count for several, e.g. 4
        // ids give a message about transferring 4 selected contacts.
        if(dataId.length == 1){
            CContacts contacts = contactsService.getEntityById(dataId[0]);
            content = "转移联系人【"+contacts.getName()+"】成功";
        }else{
            content = "转移选中的"+dataId.length+"个联系人成功";
        }
        return Message.success(content);
    }
    
    /**
     * 取单个联系人详细信息
     */
    @RequestMapping("/get")
    @ResponseBody
    public Message get(String dataId) {
        // Access is checked through the push-data service under the "contacts" module before
        // anything is loaded, so a denied user gets no data.
        if (!pushDataService.haveRight("contacts", dataId, this.getCurrentUser())) {
            return Message.error("用户权限不足");
        }
        CustomerContacts cusContacts = contactsService.getCusContacts(dataId);
        return Message.success("success", cusContacts);
    }
    
    /**
     * 动态变化的资源路径
     */
    @RequestMapping("/getResPath")
    @ResponseBody
    public String getResPath() {
        // The resource path is read from the ingdan_res setting each time it is called, and an
        // empty string is returned when the setting is absent.
        return PropertyConfigurer.getString("ingdan_res", "");
    }
    
    /**
     * 联系人页面获取联系人的未完成任务
     */
    @RequestMapping("/findTopUnfinishTask")
    @ResponseBody
    public Message findTopUnfinishTask(String id, Integer total) {
        if (StringUtils.isEmpty(id)) {
            return Message.error("请选择联系人");
        }
        // A missing, zero or negative total falls back to 5, so the service always gets a positive
        // limit; e.g. total=-2 becomes 5.
        if (total == null || total <= 0) {
            total = 5;
        }
        List<CContactsTask> list = contactsService.findTopUnfinishTask(this.getCurrentUser(), id, total);
        return Message.success("success", list);
    }

    /**
     * 标记任务已完成
     */
    @RequestMapping("/finishTask")
    @ResponseBody
    public Message finishTask(String id,String action) {
        // Only the task id is required; action only chooses the direction.
        if (StringUtils.isEmpty(id)) {
            return Message.error("参数错误");
        }
        
        String content = "";
        // Only the exact value "unfinish" reopens the task; any other action, including none,
        // marks it finished.
        if("unfinish".equals(action)){
            //标记任务未完成
            contactsService.unfinishTask(this.getCurrentUser(), id);
            content = "已修改任务为未完成";
        }else{
            //标记任务完成
            contactsService.finishTask(this.getCurrentUser(), id);
            content = "已修改任务为已完成";
        }
        
        return Message.success(content);
    }

    /**
     * 联系人页面获取最近任务日程，逾期和已完成
     */
    @RequestMapping("/findTask")
    @ResponseBody
    public Message findTask(String dataId) {
        if (StringUtils.isEmpty(dataId)) {
            return Message.error("请选择联系人");
        }

        BUser user = this.getCurrentUser();

        // The three task groups come from separate service queries and are returned under fixed
        // keys, so the client reads recentTask, overdueTask and finishedTask from a single
        // response.
        Map<String, List<CContactsTask>> result = new HashMap<String, List<CContactsTask>>();

        List<CContactsTask> recentTask = contactsService.findRecentTask(user, dataId);
        List<CContactsTask> overdueTask = contactsService.findOverdueTask(user, dataId);
        List<CContactsTask> finishedTask = contactsService.findFinishedTask(user, dataId);

        result.put("recentTask", recentTask);
        result.put("overdueTask", overdueTask);
        result.put("finishedTask", finishedTask);

        return Message.success("success", result);
    }

    /**
     * 联系人页面创建任务日程
     */
    @RequestMapping("/createTask")
    @ResponseBody
    public Message createTask(CContactsTask task) {
        // The contact id, task text and deadline are checked in that order, and only the first
        // failure is reported.
        if (task == null || StringUtils.isEmpty(task.getContactsId())) {
            return Message.error("参数错误");
        }
        if (StringUtils.isEmpty(task.getTask())) {
            return Message.error("任务不能为空");
        }
        if (task.getTaskTime() == null) {
            return Message.error("截至时间不能为空");
        }

        // The saved task returned by the service replaces the bound one, and its text goes into
        // the success message.
        task = contactsService.createTask(this.getCurrentUser(), task);
        String content = "创建任务【"+task.getTask()+"】成功";
        return Message.success(content, task);
    }

    /**
     * 联系人页面删除任务日程
     */
    @RequestMapping("/deleteTask")
    @ResponseBody
    public Message deleteTask(String taskId) {
        // Only a non-empty task id is checked here; the delete runs with the current user.
        if (StringUtils.isEmpty(taskId)) {
            return Message.error("参数错误");
        }
        contactsService.deleteTask(this.getCurrentUser(), taskId);
        return Message.success("删除任务日程成功");
    }

    /**
     * 联系人复盘-参与成员
     */
    @RequestMapping("/findShareEmployee")
    @ResponseBody
    public Message findShareEmployee(String id) {
        // The id is required before the member list for this contact is loaded.
        if (StringUtils.isEmpty(id)) {
            return Message.error("请选择联系人");
        }

        List<CContactsShare> list = contactsService.findContactsShareEmployee(this.getCurrentUser(), id);

        return Message.success("success", list);
    }

    /**
     * 联系人复盘-参与成员增加
     */
    @RequestMapping("/addShareEmployee")
    @ResponseBody
    public Message addShareEmployee(String[] dataId, String[] toUserId) {
        // Both arrays must be non-empty; each request can pair several contacts with several
        // users.
        if (dataId == null || dataId.length == 0) {
            return Message.error("请选择联系人");
        }

        if (toUserId == null || toUserId.length == 0) {
            return Message.error("请选择成员");
        }
        
        try {
            // As in changeCharge, only NoRight gives an error; other ServiceExceptions are printed
            // and success is still returned.
            contactsService.addShareEmployee(this.getCurrentUser(), dataId, toUserId);
        } catch (ServiceException e) {
            if("NoRight".equals(e.getCode())){
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
        }

        return Message.success("添加参与成员成功");
    }

    /**
     * 联系人复盘-参与成员删除
     */
    @RequestMapping("/deleteShareEmployee")
    @ResponseBody
    public Message deleteShareEmployee(String[] dataId, String[] toUserId) {
        // Same checks and error handling as adding members.
        if (dataId == null || dataId.length == 0) {
            return Message.error("请选择客户");
        }

        if (toUserId == null || toUserId.length == 0) {
            return Message.error("请选择成员");
        }
        
        try {
            contactsService.deleteShareEmployee(this.getCurrentUser(), dataId, toUserId);
        } catch (ServiceException e) {
            if("NoRight".equals(e.getCode())){
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
        }

        return Message.success("删除参与成员成功");
    }

    /**
     * 联系人tab标题信息查询
     */
    @RequestMapping("/infoTab")
    @ResponseBody
    public Message infoTab(String id) {
        // The service gives counts for the tabs other than the data tab; a placeholder is inserted
        // at index 1 so that each index matches dataTypes and displayNames, e.g. [3, 2, 4, 5, 1]
        // becomes [3, 1, 2, 4, 5, 1].
        List<Integer> list = contactsService.findTabNum(this.getCurrentUser(), id);

        // 为资料tab插入占位数量
        list.add(1, 1);

        // The loop reads dataTypes[i] and displayNames[i] for every list index, so after the
        // insert the list must have no more entries than these six names.
        String[] dataTypes = { "report", "data", "customer", "chance", "task", "staff" };// 对应的模块
        String[] displayNames = { "拜访报告", "资料", "客户", "商机", "任务日程", "参与成员" };// 对应显示名称

        // Each tab becomes a map of dataType, displayName and number; at index 1 (the data tab)
        // number is an empty string instead of the placeholder.
        List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("dataType", dataTypes[i]);
            map.put("displayName", displayNames[i]);
            map.put("number", i != 1 ? list.get(i) : "");// 资料tab不显示数量
            listMap.add(map);
        }

        return Message.success("success", listMap);
    }
    
    /**
     * 切换tab查询列表
     */
    @RequestMapping("/findTab")
    @ResponseBody
    public Message findTab(String type,String dataId) {
        
        BUser curUser = this.getCurrentUser();
        // Each type has its own permission check: customer uses customerService.haveRight, while
        // chance asks the push-data service under the "opportunity" module.
        if ("customer".equals(type)) {
            boolean haveRight = customerService.haveRight(curUser, dataId);
            if(!haveRight){
                return Message.error("用户权限不足");
            }
            
            List<CContacts> contactsList = contactsService.findByCustomer(dataId);
            return Message.success("success", contactsList);
        } else if ("chance".equals(type)) {
            // 商机
            if (!pushDataService.haveRight("opportunity", dataId, curUser)) {
                return Message.error("用户权限不足");
            }
            List<CContacts> contactsList = contactsService.findByChance(dataId);
            return Message.success("success", contactsList);
        }
        // Any type other than customer or chance gets an error Message with no text.
        return Message.error();
    }
    
    /**
     * 根据客户ID和关键字，查询联系人列表
     * @param customerId 客户ID
     */
    @RequestMapping("/findByCustomerAndName")
    @ResponseBody
    public Message findByCustomerAndName(HttpServletRequest request, Pagination page, String customerId, String searchKey) {
        // The customer id is required; paging falls back to page 1 with the h5 page size when none
        // is bound.
        if (StringUtils.isEmpty(customerId)) {
            return Message.error("请选择客户");
        }
        if (page == null) {
            page = new Pagination(1, PropertyConfigurer.getInteger("h5_page_size", 10));
        }
        // An empty search key becomes null before it reaches the service.
        if (StringUtils.isEmpty(searchKey)) {
            searchKey = null;
        }
        // The current user must have access to the customer; otherwise an error is returned and no
        // query runs.
        if(customerService.haveRight(this.getCurrentUser(), customerId)){
            page = contactsService.findByCustomerAndName(this.getCurrentUser(), customerId, searchKey, page);
            return Message.success("success", page);
        }
        return Message.error("error", "没有该客户的权限");
    }
    
    /**
     * 下载导入模板
     */
    @RequestMapping("/downloadTemplate")
    public void downloadTemplate(HttpServletResponse response,String fileType) {
        // The template is read from contacts_template.xls in the folder named by template_path;
        // when the setting is absent the path begins with "/".
        String path = PropertyConfigurer.getString("template_path", "");
        File template = new File(path + "/contacts_template.xls");

        InputStream in = null;
        OutputStream out = null;
        // A missing template is only logged, and the response is left with no body.
        if (template.exists()) {
            try {
                in = new FileInputStream(template);
                out = response.getOutputStream();
                
                String filename = "contacts_template.xls";
                // The file name is URL-encoded for the header; this ASCII name stays unchanged.
                response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(filename, "UTF-8"));

                // The file is copied to the response in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            } finally {
                // Only the file input stream is closed here, and a failure while closing is
                // logged.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    }
                }
            }
        } else {
            log.error("模板文件不存在");
        }
    }
    
    /**
     * 导入EXCEL
     */
    @RequestMapping("/importExcel")
    @ResponseBody
    public Message importExcel(HttpServletResponse response, MultipartFile importFile) throws IOException {
        
        // The user is loaded first because the progress check and the import both use the user id.
        BUser curUser = this.getCurrentUser();
        if(importFile == null){
            return Message.error("文件上传失败");
        }
        // checkImportFile rejects empty, oversized or wrongly named files before any parsing.
        if(!this.checkImportFile(importFile)){
            return Message.error("上传文件格式不正确");
        }
        // Only one import per user for this module can run at a time; if a progress record exists,
        // the request is refused.
        if(importProgressService.isExistProgress(MODULE_TYPE, curUser.getUserId())){
            return Message.error("联系人信息正在导入，请稍后重试");
        }
        //表头名称与字段的对应关系
        Map<String, String> fieldMap = new HashMap<String, String>();
        // The text/plain content type is set on the response before parsing.
        response.setContentType("text/plain;charset=UTF-8");
        // Keys must match the template's header cells exactly, including the full-width brackets
        // in the required columns; each value is the CustomerContacts property that column fills.
        fieldMap.put("姓名（必填）", "name");
        fieldMap.put("公司（必填）", "customerName");
        fieldMap.put("国家", "customerArea");
        fieldMap.put("省份", "customerProvince");
        fieldMap.put("城市", "customerCity");
        fieldMap.put("详细地址", "customerAddress");
        fieldMap.put("部门", "department");
        fieldMap.put("职位", "position");
        fieldMap.put("手机", "mobile");
        fieldMap.put("电话", "phone");
        fieldMap.put("邮箱", "email");
        fieldMap.put("微信", "wechat");
        fieldMap.put("QQ", "qq");
        fieldMap.put("备注", "remark");
        List<CustomerContacts> contactsList = null;
        // Row 0 holds the headers, so data starts at row 1; the same start row is passed to
        // importContacts.
        int beginRowNum = 1;//数据起始行
        try {
            contactsList = POIExcelUtil.excelToList(importFile.getInputStream(), 0, beginRowNum, CustomerContacts.class, fieldMap);
        } catch (ServiceException e) {
            // NO_DATA is matched on the exception message, which is returned as it is; ERROR_FIELD
            // is matched on the code and gets a hint to use the template; anything else gets a
            // generic import failure.
            if ("NO_DATA".equals(e.getMessage())) {
                return Message.error(e.getMessage());
            }else if("ERROR_FIELD".equals(e.getCode())){
                return Message.error("导入文件与模板字段不一致，请先下载模板按照模板制作导入文件");
            }
            return Message.error("联系人信息导入失败");
        }
        // Progress is started only after parsing succeeds, so a bad file never leaves a progress
        // record that would block the next attempt.
        importProgressService.startProgress(MODULE_TYPE, curUser.getUserId());
        contactsService.importContacts(contactsList, curUser, beginRowNum);
        return Message.success("success");
    }
    
    @RequestMapping("/importProgress")
    @ResponseBody
    public Message importProgress(HttpServletResponse response) {
        // Progress is read under the same MODULE_TYPE and user id key that importExcel started.
        BUser curUser = this.getCurrentUser();
        response.setContentType("text/plain;charset=UTF-8");
        Map<String, Object> resoult = importProgressService.getProgress(MODULE_TYPE, curUser.getUserId());
        return Message.success("success",resoult);
    }
    
    /**
     * 导出excel
     */
    @RequestMapping("/exportExcel")
    public void exportExcel(HttpServletResponse response) {
        BUser curUser = this.getCurrentUser();
        // Every contact the service returns for this user is exported, with no filter or paging.
        List<CustomerContacts> contactsList = contactsService.findAllContacts(curUser);
        // A LinkedHashMap keeps insertion order, so the Excel columns follow the order of the puts
        // below; keys are property names and values are the column headers.
        LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
        fieldMap.put("name", "姓名");
        fieldMap.put("customerName", "公司");
        fieldMap.put("tags", "标签");
        fieldMap.put("customerArea", "国家");
        fieldMap.put("customerProvince", "省份");
        fieldMap.put("customerCity", "城市");
        fieldMap.put("customerAddress", "地址");
        fieldMap.put("department", "部门");
        fieldMap.put("position", "职位");
        fieldMap.put("mobile", "手机");
        fieldMap.put("phone", "电话");
        fieldMap.put("email", "邮箱");
        fieldMap.put("wechat", "微信");
        fieldMap.put("qq", "QQ");
        fieldMap.put("important", "关键度");
        fieldMap.put("remark", "备注");
        fieldMap.put("chargeUserName", "负责人");
        fieldMap.put("createTime", "创建日期");
        try {
            // A ServiceException from writing the workbook is only logged, and nothing else is
            // sent.
            POIExcelUtil.listToExcel(contactsList, fieldMap, "联系人信息", response);
        } catch (ServiceException e) {
            log.error(e.getMessage());
        }
    }
    
    /**
     * 检验导入文件
     */
    private boolean checkImportFile(MultipartFile importFile){
        // Empty name or zero size fails first, then size, then extension.
        String fileName = importFile.getOriginalFilename();
        long size = importFile.getSize();
        if(StringUtils.isEmpty(fileName) || size == 0){
            return false;
        }
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; a file one byte larger is rejected.
        if(size > 10*1024*1024){
            return false;
        }
        // The extension check is case-sensitive, so "book.xls" passes but "book.XLS" is rejected.
        if(!fileName.endsWith(".csv") && !fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")){
            return false;
        }
        return true;
    }
    
    /**
     * 查找用户自定义标签
     */
    @RequestMapping("/findUserTag")
    @ResponseBody
    public Message findUserTag() {
        BUser curUser = this.getCurrentUser();
        // Returns the tags this user defined, as opposed to the tags attached to contacts.
        List<String> tags = contactsUserTagService.findByUser(curUser);
        return Message.success("success",tags);
    }
    
    /**
     * 添加用户自定义标签
     */
    @RequestMapping("/addUserTag")
    @ResponseBody
    public Message addUserTag(String tag) {
        BUser curUser = this.getCurrentUser();
        try{
            // WRONG_PARAM and EXISTS return the service message; an AppleException with any other
            // code is dropped and the method still returns success.
            contactsUserTagService.addUserTag(curUser, tag);
        }catch (AppleException e) {
            if(e.getCode().equals("WRONG_PARAM")){
                return Message.error(e.getMessage());
            }
            if(e.getCode().equals("EXISTS")){
                return Message.error(e.getMessage());
            }
        }
        return Message.success("success");
    }
    
    /**
     * 删除用户自定义标签
     */
    @RequestMapping("/deteleUserTag")
    @ResponseBody
    public Message deteleUserTag(String tag) {
        BUser curUser = this.getCurrentUser();
        // The delete is keyed by user id and tag text, so it removes only this user's entry for
        // that tag.
        contactsUserTagService.deleteByTag(curUser.getUserId(),tag);
        return Message.success("success");
    }
    
    /**
     * 查询全部联系人标签
     */
    @RequestMapping("/findAllTag")
    @ResponseBody
    public Message findAllTag() {
        BUser curUser = this.getCurrentUser();
        // Tags across all contacts the service finds for this user, unlike findContactsTag, which
        // lists one contact's tags.
        List<String> tags = contactsTagService.findAllTag(curUser);
        return Message.success("success",tags);
    }
    
    /**
     * 查询联系人标签
     */
    @RequestMapping("/findContactsTag")
    @ResponseBody
    public Message findContactsTag(String dataId) {
        // Unlike most endpoints here, this lookup passes no user, only the contact id.
        List<String> contactsTags = contactsTagService.findContactsTag(dataId);
        return Message.success("success",contactsTags);
    }
    
    /**
     * 删除联系人标签
     */
    @RequestMapping("/deleteContactsTag")
    @ResponseBody
    public Message deleteContactsTag(String dataId,String tag) {
        // The current user and contact id go to the service along with the tag, which decides what
        // is removed.
        contactsTagService.deleteContactsTag(this.getCurrentUser(),dataId,tag);
        return Message.success("删除标签成功");
    }
    
    /**
     * 添加联系人标签
     */
    @RequestMapping("/addContactsTag")
    @ResponseBody
    public Message addContactsTag(String dataId,String tag) {
        BUser curUser = this.getCurrentUser();
        try{
            // The tag record carries only the contact id and tag text; the user goes to the
            // service separately.
            CContactsTag contactsTag = new CContactsTag();
            contactsTag.setContactsId(dataId);
            contactsTag.setTag(tag);
            contactsTagService.addContactsTag(curUser, contactsTag);
        }catch (AppleException e) {
            // Same code handling as addUserTag: two known codes return the service message, and
            // other codes fall through to success.
            if(e.getCode().equals("WRONG_PARAM")){
                return Message.error(e.getMessage());
            }
            if(e.getCode().equals("EXISTS")){
                return Message.error(e.getMessage());
            }
        }
        return Message.success("添加标签【"+tag+"】成功");
    }
    
    /**
     * 删除联系人标签
     */
    @RequestMapping("/deleteTag")
    @ResponseBody
    public Message deleteTag(String tag) {
        // The tag is removed from contacts first and then from the user's own tag list, so it
        // disappears from both lists.
        BUser curUser = this.getCurrentUser();
        contactsTagService.deleteTag(curUser,tag);
        contactsUserTagService.deleteByTag(curUser.getUserId(),tag);
        return Message.success("删除标签【"+tag+"】成功");
    }
    
    /**
     * 参数绑定的属性编辑
     */
    @Override
    @InitBinder 
    public void initBinder(WebDataBinder binder) { 
        // Dates are bound with the yyyy-MM-dd pattern.
        SimpleDateFormat dateFormat =   new  SimpleDateFormat( "yyyy-MM-dd");    
        // Non-lenient parsing rejects out-of-range parts, so a month of 13 fails instead of
        // rolling into the next year.
        dateFormat.setLenient( false );
        // The true flag lets an empty date field bind as null instead of failing, so createTask's
        // check for a missing deadline can catch it.
        binder.registerCustomEditor(Date. class ,  new  CustomDateEditor(dateFormat,  true ));    
    }    
}
