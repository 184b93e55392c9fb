/*
 * Serves the sales-opportunity web endpoints under /opportunity. Most handlers take the current
 * user from the base controller, check their request parameters, and pass the work to the
 * opportunity, share, task or customer service. Each handler then returns the result or a Chinese
 * error text wrapped in a Message. Service failures are turned into error Messages based on their
 * code. The binder at the end turns yyyy-MM-dd request values into Date objects for bound
 * parameters.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.pojo.COpportunityShare;
import com.belvinex.biz.crm.pojo.COpportunityTask;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IOpportunityService;
import com.belvinex.biz.crm.service.IOpportunityShareService;
import com.belvinex.biz.crm.service.IOpportunityTaskService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>商机——controller</p>
 */
@Controller
@RequestMapping("/opportunity")
public class OpportunityController extends BaseController {

    /**
     * Handles opportunity lookup, paging, creation, update, deletion, transfer, task completion
     * and participant membership.
     */
    @Resource
    private IOpportunityService opportunityService;

    /**
     * Used only to list an opportunity's participants, after findShareEmployee has checked access
     * through getByUserAndId.
     */
    @Resource
    private IOpportunityShareService opportunityShareService;

    /**
     * Handles task listing and creation for an opportunity; most of its calls take the current
     * user or that user's id.
     */
    @Resource
    private IOpportunityTaskService opportunityTaskService;

    /**
     * Used only for the customer access check in fingTab.
     */
    @Resource
    private ICustomerService customerService;

    /**
     * 根据客户或联系人查询商机
     *
     * @param type   类型
     * @param dataId 客户或联系人ID
     */
    @RequestMapping(value = "/findTab")
    @ResponseBody
    public Message fingTab(String type, String dataId) {
        BUser curUser = this.getCurrentUser();
        // The customer branch checks access through the customer service before listing. The
        // contacts branch does no check here and passes the current user into the service query
        // instead. Any other type, including null, gets a parameter error.
        if ("customer".equals(type)) {
            boolean haveRight = customerService.haveRight(curUser, dataId);
            if (!haveRight) {
                return Message.error("用户权限不足");
            }
            List<COpportunity> oppList = opportunityService.findByCustomer(dataId);
            return Message.success("success", oppList);
        } else if ("contacts".equals(type)) {
            List<COpportunity> oppList = opportunityService.findByContacts(this.getCurrentUser(), dataId);
            return Message.success("success", oppList);
        } else {
            return Message.error("参数错误");
        }
    }

    /**
     * 访问商机主页
     */
    @RequestMapping
    public String index() {
        return "chance/chance_index";
    }

    /**
     * 查询商机列表
     */
    @RequestMapping(value = "/find")
    @ResponseBody
    public Message find(@RequestBody QueryFilters queryFilters) {
        // A request without pagination gets a default Pagination(1, 20). The service returns the
        // page to send back, and it replaces the local one.
        Pagination page = queryFilters.getPage();
        if (page == null) {
            page = new Pagination(1L, 20L);
        }
        BUser curUser = this.getCurrentUser();
        page = this.opportunityService.find(page, curUser, queryFilters);
        return Message.success("success", page);
    }

    /**
     * 商机详情各标签页及其数量
     *
     * @param id 商机ID
     */
    @RequestMapping(value = "/infoTab")
    @ResponseBody
    public Message infoTab(String id) {
        // The service counts are shifted right by inserting 1 at index 0, so index i lines up with
        // dataTypes[i] for the detail tab and then the customer, contact and task tabs. For
        // example, counts [2, 1, 4] become [1, 2, 1, 4], giving customer 2, contact 1 and task 4.
        // The returned list must be modifiable. It must also hold at most three counts, or the
        // loop indexes past the four-entry arrays.
        List<Integer> list = opportunityService.findTabNum(this.getCurrentUser(), id);
        list.add(0, 1);
        String[] dataTypes = {"data", "customer", "contact", "task"};
        String[] displayNames = {"详情", "客户", "联系人", "任务日程"};
        List<Map<String, Object>> listMap = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("dataType", dataTypes[i]);
            map.put("displayName", displayNames[i]);
            // The detail tab shows an empty number, so its placeholder 1 is never displayed.
            map.put("number", (i != 0 ? list.get(i) : ""));
            listMap.add(map);
        }
        return Message.success("success", listMap);
    }

    /**
     * 根据ID获取商机
     *
     * @param dataId 商机ID
     */
    @RequestMapping(value = "/get")
    @ResponseBody
    public Message get(String dataId) {
        COpportunity opp = opportunityService.getByUserAndId(this.getCurrentUser(), dataId);
        // Any null from the user-scoped lookup is reported as a permission error.
        if (opp == null) {
            return Message.error("您无权查看该商机");
        }
        return Message.success("success", opp);
    }

    /**
     * 查找商机下未完成的任务(默认5条)
     *
     * @param id    商机ID
     * @param total 返回任务条数(默认5条)
     */
    @RequestMapping(value = "/findTopUnfinishTask")
    @ResponseBody
    public Message findTopUnfinishTask(String id, Integer total) {
        if (StringUtils.isEmpty(id)) {
            return Message.error("请选择商机");
        }
        // A missing or non-positive count falls back to 5; for example, total=0 becomes 5 while
        // total=12 is kept.
        if (total == null || total <= 0) {
            total = 5;
        }
        List<COpportunityTask> task = this.opportunityTaskService.findTopUnfinishTask(this.getCurrentUser(), id, total);
        return Message.success("success", task);
    }

    /**
     * 完成商机任务
     *
     * @param id     任务ID
     * @param action 动作: unfinish-->未完成; 其他-->已完成
     */
    @RequestMapping(value = "/finishTask")
    @ResponseBody
    public Message finishTask(String id, String action) {
        if (StringUtils.isEmpty(id)) {
            return Message.error("参数错误");
        }
        String content = "";
        // Only the exact value "unfinish" reopens the task. Any other action, including null,
        // marks it finished.
        if ("unfinish".equals(action)) {
            this.opportunityService.unfinishTask(this.getCurrentUser(), id);
            content = "已修改任务为未完成";
        } else {
            this.opportunityService.finishTask(this.getCurrentUser(), id);
            content = "已修改任务为已完成";
        }
        return Message.success(content);
    }

    /**
     * 根据商机ID查询参与成员
     *
     * @param id 商机ID
     */
    @RequestMapping(value = "/findShareEmployee")
    @ResponseBody
    public Message findShareEmployee(String id) {
        // The access check runs first because the share service is called with the opportunity id
        // alone and no user.
        COpportunity opp = opportunityService.getByUserAndId(this.getCurrentUser(), id);
        if (opp == null) {
            return Message.error("您无权查看该商机");
        }
        List<COpportunityShare> list = this.opportunityShareService.findShareEmployee(id);
        return Message.success("success", list);
    }

    /**
     * 查询商机任务
     *
     * @param dataId 商机ID
     */
    @RequestMapping(value = "/findTask")
    @ResponseBody
    public Message findTask(String dataId) {
        if (StringUtils.isEmpty(dataId)) {
            return Message.error("请选择商机");
        }

        // The three task lists are fetched by the user's id string rather than the BUser. Each
        // list is stored under its own key, so the client receives one map with recentTask,
        // overdueTask and finishedTask entries.
        BUser curUser = this.getCurrentUser();
        String userId = curUser.getUserId();
        Map<String, List<COpportunityTask>> result = new HashMap<>();

        List<COpportunityTask> recentTask = this.opportunityTaskService.findRecentTask(userId, dataId);
        List<COpportunityTask> overdueTask = this.opportunityTaskService.findOverdueTask(userId, dataId);
        List<COpportunityTask> finishedTask = this.opportunityTaskService.findFinishedTask(userId, dataId);

        result.put("recentTask", recentTask);
        result.put("overdueTask", overdueTask);
        result.put("finishedTask", finishedTask);
        return Message.success("success", result);
    }

    /**
     * 添加商机
     *
     * @param opportunity 商机
     */
    @RequestMapping(value = "/add")
    @ResponseBody
    public Message add(HttpServletRequest request, COpportunity opportunity) {
        if (opportunity == null) {
            return Message.error("参数错误");
        }
        // Validation runs in this order: project, customer, progress, amount, then the optional
        // contact. The first failure decides the error text.
        if (StringUtils.isEmpty(opportunity.getProject())) {
            return Message.error("商机不能为空");
        }
        // When neither customer id nor name is bound, the raw customerSearchKey text becomes the
        // customer name. For example, a key of "Acme" with both fields empty sets customerName to
        // "Acme". With no key either, the request is rejected.
        if (StringUtils.isEmpty(opportunity.getCustomerId()) && StringUtils.isEmpty(opportunity.getCustomerName())) {
            String customerSearchKey = request.getParameter("customerSearchKey");
            if (StringUtils.isEmpty(customerSearchKey)) {
                return Message.error("公司不能为空");
            } else {
                opportunity.setCustomerName(customerSearchKey);
            }
        }
        if (StringUtils.isEmpty(opportunity.getProgress())) {
            return Message.error("进度不能为空");
        }

        // If both bounds are empty, the amount error wins. Otherwise currency is checked before
        // the bounds. So a request with only a begin amount and no currency gets the currency
        // error, not the missing-end error.
        if (StringUtils.isEmpty(opportunity.getAmtRangeBegin()) && StringUtils.isEmpty(opportunity.getAmtRangeEnd())) {
            return Message.error("预计成交金额不能为空");
        } else if (StringUtils.isEmpty(opportunity.getAmtType())) {
            return Message.error("预计成交金额币种不能为空");
        } else if (StringUtils.isEmpty(opportunity.getAmtRangeBegin())) {
            return Message.error("起始金额不能为空");
        } else if (StringUtils.isEmpty(opportunity.getAmtRangeEnd())) {
            return Message.error("终止金额不能为空");
        }

        // The contact is optional: the search-box text is copied only if present, otherwise both
        // contact fields stay empty.
        if (StringUtils.isEmpty(opportunity.getContactsId()) && StringUtils.isEmpty(opportunity.getContactsName())) {
            String contactsSearchKey = request.getParameter("contactsSearchKey");
            if (!StringUtils.isEmpty(contactsSearchKey)) {
                opportunity.setContactsName(contactsSearchKey);
            }
        }
        // An empty closing-date value is stored as null, so empty strings and null are treated the
        // same from here on.
        if (StringUtils.isEmpty(opportunity.getExpectedClosingDate())) {
            opportunity.setExpectedClosingDate(null);
        }

        try {
            opportunity = opportunityService.createOpportunity(this.getCurrentUser(), opportunity);
        } catch (ServiceException e) {
            // Only CUSTOMER_NULL and CUSTOMER_EXIST get specific texts. CUSTOMER_EXIST keeps the
            // service message and adds a request to be made a participant. Every other code prints
            // the stack trace and returns a generic failure.
            if ("CUSTOMER_NULL".equals(e.getCode())) {
                return Message.error("公司不能为空");
            } else if ("CUSTOMER_EXIST".equals(e.getCode())) {
                return Message.error(e.getMessage() + "，请联系负责人添加你为参与成员后方可添加商机");
            }
            e.printStackTrace();
            return Message.error("添加商机失败");
        }
        // Names longer than 15 characters are cut to their first 13 plus "...". A 20-character
        // name thus shows as 16 characters, while 14- or 15-character names are left whole. The
        // project returned by the service must not be null.
        String str = opportunity.getProject();
        str = (str.length() > 15) ? (str.substring(0, 13) + "...") : str;

        return Message.success("添加商机【" + str + "】成功", opportunity);
    }

    /**
     * 转移商机
     *
     * @param dataId   商机ID
     * @param toUserId 要转移的用户ID
     */
    @RequestMapping(value = "/changeCharge")
    @ResponseBody
    public Message changeCharge(String[] dataId, String toUserId) {
        // The transfer runs before the success text is built. A single id reloads the record to
        // name it, while several ids report only the count, for example 转移3个商机成功 for three ids.
        if (dataId == null || dataId.length == 0) {
            return Message.error("请选择商机");
        }
        if (StringUtils.isEmpty(toUserId)) {
            return Message.error("请选择成员");
        }
        try {
            opportunityService.changeCharge(this.getCurrentUser(), toUserId, dataId);
        } catch (ServiceException e) {
            // NoRight and other codes both return the service message; only non-NoRight failures
            // are also printed.
            if ("NoRight".equals(e.getCode())) {
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
            return Message.error(e.getMessage());
        }
        String content = "";
        if (dataId.length == 1) {
            COpportunity opportunity = opportunityService.getEntityById(dataId[0]);
            String str = opportunity.getProject();
            str = (str.length() > 15) ? (str.substring(0, 13) + "...") : str;

            content = "转移商机【" + str + "】成功";
        } else {
            content = "转移" + dataId.length + "个商机成功";
        }
        return Message.success(content);

    }

    /**
     * 删除商机
     *
     * @param ids 商机id
     */
    @RequestMapping(value = "/delete")
    @ResponseBody
    public Message delete(String[] ids) {
        if (ids == null || ids.length == 0) {
            return Message.error("参数错误");
        }
        String content = "";
        // The single record's name is read before deleteOpportunity runs, so the success text does
        // not depend on loading the record after deletion.
        if (ids.length == 1) {
            COpportunity opportunity = opportunityService.getEntityById(ids[0]);
            String str = opportunity.getProject();
            str = (str.length() > 15) ? (str.substring(0, 13) + "...") : str;
            content = "删除商机【" + str + "】成功";
        } else {
            content = "删除" + ids.length + "个商机成功";
        }
        try {
            opportunityService.deleteOpportunity(this.getCurrentUser(), ids);
        } catch (ServiceException e) {
            if ("NoRight".equals(e.getCode())) {
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
            return Message.error(e.getMessage());
        }

        return Message.success(content);
    }

    /**
     * 编辑商机
     *
     * @param opportunity 商机
     */
    @RequestMapping(value = "/update")
    @ResponseBody
    public Message update(COpportunity opportunity) {
        // Unlike add, these checks use "".equals. A field left out of the request stays null and
        // passes, and only values sent explicitly empty are rejected.
        if (opportunity == null || StringUtils.isEmpty(opportunity.getOpportunityId())) {
            return Message.error("参数错误");
        }

        if ("".equals(opportunity.getProject())) {
            return Message.error("商机不能为空");
        }
        if ("".equals(opportunity.getProgress())) {
            return Message.error("进度不能为空");
        }

        // Currency is checked before the amount bounds, and only the first empty one among them is
        // reported.
        if ("".equals(opportunity.getAmtType())) {
            return Message.error("预计成交金额币种不能为空");
        } else if ("".equals(opportunity.getAmtRangeBegin())) {
            return Message.error("起始金额不能为空");
        } else if ("".equals(opportunity.getAmtRangeEnd())) {
            return Message.error("终止金额不能为空");
        }

        // The shortened name comes from the object the service returns, not the submitted one.
        opportunity = opportunityService.updateOpportunity(this.getCurrentUser(), opportunity);
        String str = opportunity.getProject();
        str = (str.length() > 15) ? (str.substring(0, 13) + "...") : str;

        return Message.success("编辑商机【" + str + "】成功", opportunity);
    }

    /**
     * 创建商机任务
     *
     * @param task 任务
     */
    @RequestMapping(value = "/createTask")
    @ResponseBody
    public Message createTask(COpportunityTask task) {
        // A task needs its opportunity id, task text and a non-null taskTime. The text is then
        // shortened with the same 15/13 rule used for project names.
        if (task == null || StringUtils.isEmpty(task.getOpportunityId())) {
            return Message.error("参数错误");
        }
        if (StringUtils.isEmpty(task.getTask())) {
            return Message.error("任务不能为空");
        }
        if (task.getTaskTime() == null) {
            return Message.error("截至时间不能为空");
        }
        task = opportunityTaskService.createTask(this.getCurrentUser(), task);
        String str = task.getTask();
        str = (str.length() > 15) ? (str.substring(0, 13) + "...") : str;

        return Message.success("创建任务【" + str + "】成功", task);
    }

    /**
     * 添加商机参与成员
     *
     * @param dataId   商机ID
     * @param toUserId 要添加为商机参与成员的id
     */
    @RequestMapping(value = "/addShareEmployee")
    @ResponseBody
    public Message addShareEmployee(String[] dataId, String[] toUserId) {
        // Both arguments are arrays, so one call can add several users to several opportunities.
        // Permission failures come back from the service as NoRight.
        if (dataId == null || dataId.length == 0) {
            return Message.error("请选择商机");
        }
        if (toUserId == null || toUserId.length == 0) {
            return Message.error("请选择成员");
        }
        try {
            opportunityService.addShareEmployee(this.getCurrentUser(), dataId, toUserId);
        } catch (ServiceException e) {
            if ("NoRight".equals(e.getCode())) {
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
            return Message.error(e.getMessage());
        }
        return Message.success("添加参与成员成功");
    }

    /**
     * 删除商机参与成员
     *
     * @param dataId   商机ID
     * @param toUserId 要删除的用户id
     */
    @RequestMapping(value = "/deleteShareEmployee")
    @ResponseBody
    public Message deleteShareEmployee(String[] dataId, String[] toUserId) {
        // Mirrors addShareEmployee for removal, with the same validation order and error mapping.
        if (dataId == null || dataId.length == 0) {
            return Message.error("请选择商机");
        }
        if (toUserId == null || toUserId.length == 0) {
            return Message.error("请选择成员");
        }
        try {
            opportunityService.deleteShareEmployee(this.getCurrentUser(), dataId, toUserId);
        } catch (ServiceException e) {
            if ("NoRight".equals(e.getCode())) {
                return Message.error(e.getMessage());
            }
            e.printStackTrace();
            return Message.error(e.getMessage());
        }
        return Message.success("删除参与成员成功");
    }

    /**
     * The date format is non-lenient, so impossible values such as month 13 fail to bind instead
     * of rolling over. The editor's allowEmpty flag turns an empty string into null. This binder
     * applies only to requests handled by this controller.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);
        binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
    }
}
