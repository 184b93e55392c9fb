/*
 * Spring MVC controller under /h5/user that serves the mobile pages and JSON endpoints for the
 * logged-in user: setting or changing the password, editing name and email, user lookups for
 * picker boxes scoped to the current company, onboarding guide state, a personal QR code, and
 * invitations. Most handlers start from getCurrentUser() and hand the work to the injected
 * services; JSON handlers wrap results in Message.success or Message.error, and page handlers
 * return a view name. The QR path runs findGuide → getQrCodeGuide → getQrImageUrl → createQr,
 * where one UUID names both the image file and its stored record. Invitations flow through
 * getInviteUrl (creates the link), sendInviteEmail (checks it against the same prefix) and
 * toInvite (validates it when opened).
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.biz.message.service.MailSendService;
import com.appleframework.biz.message.service.SmsCaptchaService;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.GuideType;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CInviteLog;
import com.belvinex.biz.crm.pojo.WQrCode;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.ICaptchaService;
import com.belvinex.biz.crm.service.IInviteLogService;
import com.belvinex.biz.crm.service.IRoleService;
import com.belvinex.biz.crm.service.IUserGuideService;
import com.belvinex.biz.crm.service.IUserProgramService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinQrCodeService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.biz.crm.util.BarcodeFactory;
import com.belvinex.biz.crm.util.CommonUtil;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/h5/user")
public class UserH5Controller extends BaseController {

    @Resource
    private IUserService userService;

    @Resource
    private SmsCaptchaService smsCaptchaService;

    @Resource
    private IRoleService roleService;
    
    @Resource
    private IInviteLogService inviteLogService;

    @Resource
    private IUserGuideService userGuideService;

    @Resource
    private IWeixinQrCodeService weixinQrCodeService;

    @Resource
    private IAccountService accountService;

    @Resource
    private MailSendService mailSendService;

    @Resource
    private IUserProgramService userProgramService;

    @Resource
    private LoginHelper loginHelper;

    @Resource
    private ICaptchaService captchaService;

    @Resource
    protected IWeixinUserService weixinUserService;

    @RequestMapping("/password")
    public String password(Model model) {
        BUser curUser = getCurrentUser();
        // hasPass mirrors the split between changePassword, which needs the old password, and
        // setPassword, which is refused once any password exists.
        model.addAttribute("hasPass", accountService.hasPass(curUser));
        return "h5/user/password";
    }

    @RequestMapping("/personal")
    public String personal(Model model) {
        return "h5/user/personal";
    }

    @RequestMapping("/staff")
    public String staff(Model model) {
        return "h5/user/staff";
    }

    @RequestMapping(value = "/changePassword")
    @ResponseBody
    public Message changePassword(String oldPassword, String newPassword, String checkPassword) {
        if (StringUtils.isEmpty(newPassword)) {
            return Message.error("新密码为空");
        }
        if (StringUtils.isEmpty(checkPassword)) {
            return Message.error("确认密码为空");
        }
        // Only the new and confirm values are trimmed, so "abc " and "abc" count as equal and the
        // trimmed value is stored; oldPassword is passed on untrimmed.
        newPassword = newPassword.trim();
        checkPassword = checkPassword.trim();
        if (!newPassword.equals(checkPassword)) {
            return Message.error("两次输入密码不一致");
        }

        BUser curUser = getCurrentUser();
        // A null result means the old password did not match the current account, and nothing is
        // updated in that case.
        BAccount account = accountService.verifyPasswordById(curUser.getAccountId(), oldPassword);
        if (account != null) {
            accountService.updatePswById(account.getAccountId(), newPassword);
        } else {
            return Message.error("密码不正确，请检查确认");
        }
        return Message.success("修改密码成功");
    }

    @RequestMapping(value = "/setPassword")
    @ResponseBody
    public Message setPassword(String password, String checkPassword) {
        if (StringUtils.isEmpty(password)) {
            return Message.error("密码为空");
        }
        if (StringUtils.isEmpty(checkPassword)) {
            return Message.error("确认密码为空");
        }
        password = password.trim();
        checkPassword = checkPassword.trim();
        if (!password.equals(checkPassword)) {
            return Message.error("两次输入密码不一致");
        }
        BUser curUser = getCurrentUser();
        // Setting is allowed only when the account has no password yet, so this endpoint cannot
        // overwrite an existing one; changing one goes through changePassword.
        if (accountService.hasPass(curUser)) {
            return Message.error("你已经设置过密码");
        } else {
            String accountId = getCurrentUser().getAccountId();
            accountService.updatePswById(accountId, password);
        }
        return Message.success("设置密码成功");
    }

    @RequestMapping(value = "/changeUserInfo")
    @ResponseBody
    public Message changeMyInfo(HttpServletRequest request, BUser user) {
        if (StringUtils.isEmpty(user.getName())) {
            return Message.error("姓名不能为空");
        }
        // An empty email is accepted and skips the format check; only a non-empty value must pass
        // CommonUtil.isEmail.
        if (!StringUtils.isEmpty(user.getEmail()) && !CommonUtil.isEmail(user.getEmail())) {
            return Message.error("邮箱格式不正确");
        }
        BUser curUser = getCurrentUser();
        // A fresh BUser receives only the id, name and email, so any other fields bound from the
        // request are never written.
        BUser updUser = new BUser();
        updUser.setUserId(curUser.getUserId());
        updUser.setName(user.getName());
        updUser.setEmail(user.getEmail());
        userService.updateEntitySelective(updUser);
        // 更新session
        curUser = userService.getEntityById(curUser.getUserId());
        request.getSession().setAttribute("xinhuoCurrentSAASUser", curUser);
        return Message.success("资料修改成功");
    }
    
    @RequestMapping("/findByName")
    @ResponseBody
    public Message findByName(HttpServletRequest request, Pagination page, String searchKey) {
        BUser user = getCurrentUser();
        if (page == null) {
            // When the client sends no paging, page 1 is used with the h5_page_size setting, or 10
            // if it is unset.
            page = new Pagination(1, PropertyConfigurer.getInteger("h5_page_size", 10));
        }
        if (StringUtils.isNotBlank(searchKey)) {
            searchKey = searchKey.trim();
        } else {
            // A blank key becomes null, so the service gets no name filter; the search is still
            // limited to the caller's company.
            searchKey = null;
        }
        page = userService.findByName(searchKey, user.getCompanyId(), page);
        return Message.success("success", page);
    }

    @RequestMapping(value = { "/findBySendEmail" })
    @ResponseBody
    public Message findBySendEmail(Pagination page, String searchKey) {
        BUser curUser = getCurrentUser();
        // Paging and the key are passed through unchecked; the service receives the whole current
        // user, not only the company id.
        page = userService.findBySendEmail(page, curUser, searchKey);
        return Message.success("success", page);
    }
    @RequestMapping(value = "/findByNameWithRight")
    @ResponseBody
    public Message findByNameWithRight(HttpServletRequest request, String keyword) {
        BUser user = getCurrentUser();
        Pagination page = getPage(request, 1, 5);
        // Null, empty or all-space keywords are turned into null, and any other keyword is
        // trimmed; the picker endpoints below repeat the same rule.
        if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
            keyword = null;
        } else {
            keyword = keyword.trim();
        }        
        page = userService.findByNameWithRight(keyword, user, page);
        return Message.success("success", page);
    }

    /**
     * API客户详情页搜索框负责人选择框对应的后台
     */
    @RequestMapping("/findByNameAndCustomer")
    @ResponseBody
    public Message findByNameAndCustomer(HttpServletRequest request,
            @RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
        BUser user = getCurrentUser();
        Pagination page = getPage(request, 1, 5);
        if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
            keyword = null;
        } else {
            keyword = keyword.trim();
        }
        page = userService.findByNameAndCustomer(keyword, user.getCompanyId(), page, dataId);
        return Message.success("success", page);
    }

    /**
     * API服务详情页搜索框负责人选择框对应的后台
     */
    @RequestMapping("/findByNameAndService")
    @ResponseBody
    public Message findByNameAndService(HttpServletRequest request,
            @RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
        BUser user = getCurrentUser();
        Pagination page = getPage(request, 1, 5);
        if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
            keyword = null;
        } else {
            keyword = keyword.trim();
        }
        page = userService.findByNameAndService(page, keyword, user.getCompanyId(), dataId);
        return Message.success("success", page);
    }

    /**
     * API联系人详情页搜索框负责人选择框对应的后台
     */
    @RequestMapping("/findByNameAndContacts")
    @ResponseBody
    public Message findByNameAndContacts(HttpServletRequest request,
            @RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
        BUser user = getCurrentUser();
        Pagination page = getPage(request, 1, 5);
        if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
            keyword = null;
        } else {
            keyword = keyword.trim();
        }
        page = userService.findByNameAndContacts(keyword, user.getCompanyId(), page, dataId);
        return Message.success("success", page);
    }

    /**
     * API机会详情页搜索框负责人选择框对应的后台
     */
    @RequestMapping("/findByNameAndOpportunity")
    @ResponseBody
    public Message findByNameAndOpportunity(HttpServletRequest request,
            @RequestParam("keyword") String keyword, @RequestParam("dataId[]") String[] dataId) {
        BUser user = getCurrentUser();
        Pagination page = getPage(request, 1, 5);
        if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
            keyword = null;
        } else {
            keyword = keyword.trim();
        }
        page = userService.findByNameAndOpportunity(keyword, user.getCompanyId(), page, dataId);
        return Message.success("success", page);
    }

    @RequestMapping(value = "/findByKeyName")
    @ResponseBody
    public Message findByKeyName(HttpServletRequest request, String keyword) {
        BUser user = getCurrentUser();
        Pagination page = getPage(request);
        if (keyword == null || StringUtils.isEmpty(keyword.trim())) {
            keyword = null;
        } else {
            keyword = keyword.trim();
        }
        // The page size is forced to 5, whatever the request asked for.
        page.setPageSize(5);
        // Admins search every user of the company; anyone else gets a one-item list holding only
        // themselves, and the keyword is then not used.
        if (user.getIsAdmin()) {
            page = userService.findByName(keyword, user.getCompanyId(), page);
        } else {
            page.setList(Arrays.asList(user));
        }
        return Message.success("success", page);
    }

    @RequestMapping(value = "/findByCommunication")
    @ResponseBody
    public Message findByCommunication(String commId) {
        // An empty commId is rejected before any lookup.
        if (StringUtils.isEmpty(commId)) {
            return Message.error("拜访报告不能为空");
        }
        List<BUser> userList = userService.findByCommunication(getCurrentUser(), commId);
        return Message.success("success", userList);
    }

    @RequestMapping("/findGuide")
    @ResponseBody
    public Message findGuide() {
        BUser curUser = getCurrentUser();
        // Four guide entries are returned in one map; the QR entry is built locally and may create
        // a QR code image and record as a side effect.
        Map<String, Object> result = new HashMap<>();
        // 基本功能
        result.put("featureGuide", userGuideService.getFeatureGuide(curUser));
        // 邀请
        result.put("invitationGuide", userGuideService.getInvitationGuide(curUser));
        // 获取二维码
        result.put("qrCodeGuide", getQrCodeGuide(curUser));
        // 设置密码
        result.put("passwordGuide", userGuideService.getPasswordGuide(curUser));
        return Message.success("success", result);
    }

    @RequestMapping("/hasPass")
    @ResponseBody
    public Message hasPass() {
        BUser curUser = getCurrentUser();
        return Message.success("success", accountService.hasPass(curUser));
    }

    @RequestMapping("/mergeGuide")
    @ResponseBody
    public Message mergeGuide(GuideType type, int step) {
        BUser curUser = getCurrentUser();
        // Only FEATURE records the step number; every other guide type is marked through
        // mergeGuide and step is not used.
        switch (type) {
        case FEATURE:
            userGuideService.mergeFeatureGuide(curUser, step);
            break;
        default:
            userGuideService.mergeGuide(curUser, type);
        }
        return Message.success();
    }

    private Map<String, Object> getQrCodeGuide(BUser user) {
        // needGuide is true only when the QR guide is still due, the user has not subscribed, and
        // a non-empty image URL was obtained; only then is qrImageUrl added.
        Map<String, Object> result = new HashMap<>();
        // 是否需要提醒
        if (userGuideService.getQrCodeGuide(user)) {
            // 是否关注
            if (!weixinUserService.haveSubscribe(user)) {
                // 获取二维码
                String qrImageUrl = getQrImageUrl(user.getUserId());
                if (StringUtils.isEmpty(qrImageUrl)) {
                    result.put("needGuide", false);
                } else {
                    result.put("needGuide", true);
                    result.put("qrImageUrl", qrImageUrl);
                }
            } else {
                result.put("needGuide", false);
            }
        } else {
            result.put("needGuide", false);
        }
        return result;
    }

    /**
     * 获取指定用户的二维码，有就返回现有的，没就创建一个新的返回
     * 
     * @param userId
     *            数据用户id
     * @return 返回二维码连接（相对路径）
     */
    private String getQrImageUrl(String userId) {
        // An existing record is reused only while its image file is still on disk; otherwise a new
        // code, with a new scene id and id, is made.
        WQrCode qrCode = weixinQrCodeService.getQrCodeByUser(userId);
        // 没有就新创建一个
        if (qrCode == null) {
            return createQr(userId);
        }
        // 有就看看原来的在不，不在也新创建一个
        String path = PropertyConfigurer.getString("qr_image_path", "");
        // The file name is the record id plus .jpg, the same name createQr uses when writing the
        // image, which is what makes this existence check line up.
        String imageName = qrCode.getId() + ".jpg";
        File file = new File(path + "/" + imageName);
        if (!file.exists()) {
            return createQr(userId);
        }

        return qrCode.getImageUrl();
    }

    /**
     * 创建一个二维码
     * 
     * @param userId
     *            数据库用户id
     * @return 返回二维码连接（相对路径）
     */
    private String createQr(String userId) {
        // Scene ids are taken as the stored maximum plus one, so a maximum of 41 gives scene id
        // 42; an empty string is returned whenever a new code cannot be made.
        int sceneId = 0;
        String id = null;
        int maxSceneId = weixinQrCodeService.getMaxSceneId();
        // 超过范围
        if (maxSceneId + 1 >= Integer.MAX_VALUE) {
            return "";
        }
        sceneId = maxSceneId + 1;
        id = UUID.randomUUID().toString();
        // The service gives the URL to encode for this scene id; an empty answer ends creation
        // before any file or record is written.
        String qrUrl = weixinQrCodeService.getSimpleQrUrl(sceneId);
        if (StringUtils.isEmpty(qrUrl)) {
            return "";
        }
        // 生成二维码文件，保存文件
        String imageName = id + ".jpg";
        // The image is written under the qr_image_path directory with the logo from
        // image_path/logo.png, while the value returned and stored is the relative /images/ link
        // to the same file name.
        String qrImageUrl = PropertyConfigurer.getString("qr_image_path", "") + "/" + imageName;
        String logoImageUrl = PropertyConfigurer.getString("image_path", "") + "/logo.png";
        try {
            // If encoding fails, the trace is printed and an empty string is returned, so no
            // record points at a missing file.
            BarcodeFactory.encode(qrUrl, logoImageUrl, qrImageUrl);
        } catch (ServiceException e) {
            e.printStackTrace();
            return "";
        }
        String imageUrl = "/images/" + imageName;
        // 插入二维码对应的记录
        WQrCode addQrCode = new WQrCode();
        addQrCode.setId(id);
        addQrCode.setUserId(userId);
        addQrCode.setSceneId(sceneId);
        addQrCode.setQrUrl(qrUrl);
        addQrCode.setImageUrl(imageUrl);
        weixinQrCodeService.addEntity(addQrCode);
        return imageUrl;
    }

    @RequestMapping("/getInviteUrl")
    @ResponseBody
    public Message getInviteUrl() {
        BUser curUser = getCurrentUser();
        // Each call creates a new invite record, so repeated calls give different links.
        CInviteLog inviteLog = inviteLogService.createInvite(curUser);
        // The link is server_address + /user/invite?inviteId= + the record id, the exact prefix
        // that sendInviteEmail checks for.
        String inviteUrl = PropertyConfigurer.getString("server_address", "") + "/user/invite?inviteId=" + inviteLog.getId() ;
        Map<String, Object> result = new HashMap<>();
        result.put("userName", curUser.getName());
        result.put("companyName", curUser.getCompanyName());
        result.put("inviteUrl", inviteUrl);
        return Message.success("success", result);
    }
    
    @RequestMapping(value = "/sendInviteEmail")
    @ResponseBody
    public Message sendInviteEmail(String inviteUrl, String emails) {
        if (StringUtils.isEmpty(inviteUrl)) {
            return Message.error("邀请链接为空");
        }
        if (StringUtils.isEmpty(emails)) {
            return Message.error("邮箱为空");
        }
        String invitePrefix = PropertyConfigurer.getString("server_address", "") + "/user/invite?inviteId=";
        // A link is accepted only if it starts with the configured prefix; the rest of the string
        // must be a stored invite id, e.g. prefix + "abc" looks up id "abc".
        if (!inviteUrl.startsWith(invitePrefix)) {
            return Message.error("邀请链接不存在");
        }
        CInviteLog inviteLog = inviteLogService.getEntityById(inviteUrl.substring(invitePrefix.length()));
        if (inviteLog == null) {
            return Message.error("邀请链接不存在");
        }
        // The link is rebuilt from the stored id, so mails always carry the prefix plus a known
        // invite id.
        inviteUrl = invitePrefix + inviteLog.getId();
        // Addresses are taken one per line; each gets its own link with &email= appended, while
        // the shared data map is overwritten on each pass.
        String[] allEmail = emails.split("\n");
        BUser curUser = getCurrentUser();
        Map<String, String> data = new HashMap<>();
        String mailSubject = curUser.getName() + "邀请你加入【"+ curUser.getCompanyName() + "】";
        data.put("userName", curUser.getName());
        data.put("companyName", curUser.getCompanyName());
        String resultUrl = null;
        for (int i = 0; i < allEmail.length; i++) {
            resultUrl = inviteUrl + "&email=" + allEmail[i];
            data.put("inviteUrl", resultUrl);
            data.put("email", allEmail[i]);
            // A failed send is printed and the loop goes on to the next address, so the reply is
            // success even when some mails were not sent.
            try {
                mailSendService.send("saas", "invite_user", allEmail[i], data, mailSubject);
            } catch (AppleException e) {
                e.printStackTrace();
            }
        }
        return Message.success("success", "邮件发送成功");
    }
    
    @RequestMapping(value = "/invite")
    public String toInvite(Model model, String inviteId, String email) {
        try {
            CInviteLog inviteLog = inviteLogService.getEntityById(inviteId);
            // 邀请存在
            if (inviteLog != null) {
                // 邀请有效
                if (inviteLogService.isVaildInvite(inviteId)) {
                    BUser inviterUser = userService.getById(inviteLog.getUserId());
                    // 被删除
                    if (inviterUser == null || inviterUser.getIsDelete()) {
                        model.addAttribute("isVaild", false);
                        model.addAttribute("content", "邀请链接已经失效");
                    } else {
                        model.addAttribute("isVaild", true);
                        model.addAttribute("inviterUser", inviterUser);
                        model.addAttribute("email", email);
                    }
                } else {
                    model.addAttribute("isVaild", false);
                    model.addAttribute("content", "邀请链接已经失效");
                }
            } else {
                model.addAttribute("isVaild", false);
                model.addAttribute("content", "邀请链接不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            model.addAttribute("isVaild", false);
            model.addAttribute("content", "邀请链接不存在");
        }
        return "user/invite";
    }

    @RequestMapping("/findManager")
    @ResponseBody
    public Message findManager() {
        BUser curUser = getCurrentUser();
        List<BUser> userList = userService.findManager(curUser);
        return Message.success("success", userList);
    }

    // Strict yyyy-MM-dd parsing; empty values bind as null
    @Override
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);
        binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, true));
    }
}
