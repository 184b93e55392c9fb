/*
 * Manages a company's team members: listing them, adding one by hand, and enabling or disabling
 * accounts. Every handler starts from the current user that BaseController supplies, and what it
 * may see or change depends on that user. Admins work on the whole company. A user with a
 * department id and the department-head role name works only on users the user service reports
 * under them. Adding a member checks the form, copies company, department and default-role data
 * from the adding user, and refuses a mobile number the service already finds in that company.
 */
package com.belvinex.saas.crm.web;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.appleframework.biz.message.service.SmsSendService;
import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.BRole;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IRoleService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.belvinex.biz.crm.util.CommonUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/staff")
public class StaffController extends BaseController {

	@Resource
	private IWeixinUserService weixinUserService;
	@Resource
	private IUserService userService;
	@Resource
	private IRoleService roleService;
	@Resource
	private SmsSendService smsSendService;

	/**
	 * 请求团队列表
	 *
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping
	public String index(Model model) throws Exception {
		// The bare /staff mapping delegates to list, so both URLs render the same view.
		return list(model);
	}

	@RequestMapping("/showAdd")
	public String showAdd() throws Exception {
		return "staff/addStaff";
	}

	@RequestMapping("/add")
	@ResponseBody
	public Message add(String code, String staffName, String staffMobile, String email) {

		BUser current_User = this.getCurrentUser();
		// Checks run in order and return at the first failure, so only one message is reported.
		// The mobile number is only checked for emptiness here, not for format.
		if (StringUtils.isEmpty(staffName)) {
			return Message.error("请输入姓名");
		}
		if(StringUtils.isEmpty(email)){
			return Message.error("请输入成员的邮箱");
		}else{
			if (!CommonUtil.isEmail(email)) {
				return Message.error("成员的邮箱格式错误");
			}
		}
		if (StringUtils.isEmpty(code)) {
			return Message.error("请选择区号");
		}
		if (StringUtils.isEmpty(staffMobile)) {
			return Message.error("请输入正确的手机号");
		}
		
		BUser newUser = new BUser();
		newUser.setCompanyId(current_User.getCompanyId());
		newUser.setCompanyName(current_User.getCompanyName());
		newUser.setCode(code);
		newUser.setName(staffName);
		newUser.setMobile(staffMobile);
		// New members are never admins. They get the company's default role and the adding user's
		// department.
		newUser.setIsAdmin(false);
		newUser.setSource("WECHAT_BY_ADMIN");
		newUser.setEmail(email);
		BRole role = roleService.getDefaultRole(current_User.getCompanyId());
		newUser.setRoleId(role.getRoleId());
		newUser.setRoleName(role.getRoleName());
		newUser.setDeptId(current_User.getDeptId());
		newUser.setDepartment(current_User.getDepartment());
		
		// The lookup gets the area code, the mobile number and the caller's company id. Any match
		// returns the duplicate message and nothing is inserted.
		BUser isExistUser = userService.getByMobile(code, staffMobile, current_User.getCompanyId());
		
		if (isExistUser == null) {
			try {
				userService.addUserByAdmin(newUser, current_User);
				return Message.success("添加成功");
			} catch (AppleException e) {
				return Message.error("添加失败");
			}
		} else {
			return Message.error("该手机号已经添加成为你的成员");
		}
	}

	/**
	 * 请求团队列表
	 *
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping("/list")
	public String list(Model model) throws Exception {
		BUser current_User = this.getCurrentUser();
		List<BUser> list = userService.findCompanyAllUser(current_User.getCompanyId());
		model.addAttribute("user", current_User);
		if (current_User != null && current_User.getIsAdmin()) {
			model.addAttribute("myUser", list);
		} else {
			if (current_User != null && "部门主管".equals(current_User.getRoleName())
					&& !StringUtils.isEmpty(current_User.getDeptId())) {
				// For a department head, deptUsers holds the users under them, and the nested loop
				// removes those from the full company list by user id. Example: company [a, b, c,
				// d] and dept [b, c] give myUser [b, c] and teamUser [a, d].
				List<BUser> deptUsers = userService.findByDeptIdDeep(current_User.getUserId());
				List<BUser> toRemove = new ArrayList<BUser>();
				for (BUser user : list) {
					for (BUser bUser : deptUsers) {
						if (bUser.getUserId().equals(user.getUserId())) {
							toRemove.add(user);
						}
					}
				}
				list.removeAll(toRemove);
				model.addAttribute("myUser", deptUsers);
				model.addAttribute("teamUser", list);
				model.addAttribute("dept_admin", "部门主管");
				return "staff/staffList";
			}
			// Ordinary users get the whole company list only as teamUser, while admins get it as
			// myUser.
			model.addAttribute("teamUser", list);
		}
		return "staff/staffList";
	}

	@RequestMapping("/updateStatus")
	@ResponseBody
	public Message updateStatus(String userId, int status) {

		BUser current_User = this.getCurrentUser();
		if (current_User != null && current_User.getIsAdmin()) {
			BUser updateUser = userService.getEntityById(userId);
			// Admins may change only users in their own company, and never their own account.
			if (updateUser.getCompanyId().equals(current_User.getCompanyId())) {
				if (updateUser.getUserId().equals(current_User.getUserId())) {
					return Message.error("不可将自己禁用");
				}
				updateUser.setStatus(status);
				userService.updateEntity(updateUser);
				String msg = "";
				// Status 2 is reported as enabling and any other value as disabling. The status
				// itself is stored exactly as given.
				msg = status == 2 ? "启用用户成功" : "禁用用户成功";
				return Message.success(msg);
			} else {
				return Message.error("不可修改");
			}
		} else if (!StringUtils.isEmpty(current_User.getDeptId()) && "部门主管".equals(current_User.getRoleName())) {
			BUser updateUser = userService.getEntityById(userId);
			// Department heads may change only users the service reports as their subordinates,
			// and the same self check applies.
			if (userService.isSubordinate(current_User.getUserId(), userId)) {
				if (updateUser.getUserId().equals(current_User.getUserId())) {
					return Message.error("不可将自己禁用");
				}
				updateUser.setStatus(status);
				userService.updateEntity(updateUser);
				String msg = "";
				msg = status == 2 ? "启用用户成功" : "禁用用户成功";
				return Message.success(msg);
			} else {
				return Message.error("没有权限");
			}
		} else {
			return Message.error("没有权限");
		}
	}
	
	
}
