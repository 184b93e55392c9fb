/*
 * Maps the root path and a few fixed paths to view names. Only the invalid-user and not-bound
 * pages add anything to the model, a single message.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.saas.crm.common.web.BaseController;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/")
public class IndexController extends BaseController {

	@RequestMapping
	public String index() throws Exception {
		return "index/index";
	}

	/**
	 * 欢迎页
	 * 
	 * @return String
	 */
	@RequestMapping("/welcome")
	public String welcome() {
		return "user/welcome";
	}

	@RequestMapping("/promptAttention")
	public String promptAttention() {
		return "index/promptAttention";
	}

	@RequestMapping("/invalid")
	public String invalid(Model model) {
		model.addAttribute("msg", "无效用户或请重新点击菜单进入本页面");
		return "common/error";
	}

	@RequestMapping("/notbind")
	public String notbind(HttpServletRequest request, Model model) {
		// The message comes from a request attribute set before this handler runs, if any. When it
		// is absent or empty, the default invalid-user text is used instead.
		String msg = (String) request.getAttribute("msg");
		if (StringUtils.isEmpty(msg)) {
			msg = "无效用户或请重新点击菜单进入本页面";
		}
		model.addAttribute("msg", msg);
		return "common/notBind";
	}

}
