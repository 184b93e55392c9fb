/*
 * Manages knowledge articles: it renders the list, add, edit and review pages, and offers JSON
 * endpoints for saving, searching, tag lookup and deletion. Add and edit submissions first go
 * through validateInputMessage, which returns the first failing rule as an error Message or null;
 * only on null do they reach IKnowleageService. The add and edit forms share one view, filled with
 * all tags and the current maximum sort value. Most service calls catch AppleException, log it,
 * and then either return an error Message or still render the view.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.config.core.util.StringUtils;
import com.appleframework.exception.AppleException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.KKnowleageTagVO;
import com.belvinex.biz.crm.model.KKnowleageVO;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.pojo.KKnowleage;
import com.belvinex.biz.crm.pojo.KTag;
import com.belvinex.biz.crm.service.IKTagService;
import com.belvinex.biz.crm.service.IKnowleageService;
import com.belvinex.biz.crm.service.IKnowleageTagService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/knowleage")
public class KnowleageController extends BaseController {

	@Resource
	private IKnowleageService knowleageService;
	@Resource
	private IKTagService ktagService;
	@Resource
	private IKnowleageTagService knowleageTagService;

	@RequestMapping
	public String index() {
		return "knowleage/knowleage";
	}
	
	@RequestMapping(value="/add")
	public String toAdd(Model model) {
		// If loading fails the error is only logged and the form view is still returned, without
		// tags or maxSort in the model.
		try {
			List<KTag> tags = ktagService.findAllTag();
			model.addAttribute("tags", tags);
			
			Integer maxSort = knowleageService.getMaxSort();
			model.addAttribute("maxSort", maxSort);
			
		} catch (AppleException e) {
			log.error("toAddPage error."+e.getMessage(),e);
		}
		return "knowleage/knowleage_add";
	}
	
	@RequestMapping(value="/add_submit")
	@ResponseBody 
	public Message addKnowleage(KKnowleageVO knowleageVO) {
		//  输入值效验
		Message msg = validateInputMessage(knowleageVO);
		if(msg != null) {
			return msg;
		}
		try {
			// Titles must be unique; this check runs after validation, so a null title never
			// reaches the lookup.
			if(knowleageService.isExistsByKnowleageTitle(knowleageVO.getKnowleageTitle())) {
				return Message.error("知识标题已存在，请重新输入.");
			}
			
			AdminUser adminUser = getCurrentUser();
			// The creator name comes from the logged-in user and overwrites any value bound from
			// the request.
			knowleageVO.setCreateName(adminUser.getUserName());
			// 添加知识、知识标签关系
			KKnowleage knowleageTmp = knowleageService.addKnowleage(knowleageVO);
			return Message.success("success",knowleageTmp.getKnowleageId());
		} catch (AppleException e) {
			log.error("addKnowleage Exception. "+e.getMessage(),e);
			return Message.error("添加数据异常.");
		}
	}
	
	@RequestMapping(value="/edit")
	public String toEdit(Integer knowleageId,Model model) {
		try {
			// The loaded object fills the same add view, which serves as the edit form.
			KKnowleageVO knowleageVO = knowleageService.getKnowleageById(knowleageId,null);
			model.addAttribute("knowleageVO", knowleageVO);
			
			Integer  maxSort = knowleageService.getMaxSort();
			model.addAttribute("maxSort", maxSort);
			
		} catch (AppleException e) {
			log.error("toEditPage error."+e.getMessage(),e);
		}
		return "knowleage/knowleage_add";
	}
	
	 
	@RequestMapping(value="/edit_submit")
	@ResponseBody 
	public Message editKnowleage(KKnowleageVO knowleageVO) {
		//  输入值效验
		Message msg = validateInputMessage(knowleageVO);
		if(msg != null) {
			return msg;
		}
		
		// Validation does not look at the id, so an edit without one is rejected here before the
		// service is called.
		if(knowleageVO.getKnowleageId() == null) {
			return Message.error("未获取到需要更新的知识ID.");
		}
		
		try {
			AdminUser user = getCurrentUser();
			knowleageVO.setCreateName(user.getUserName());
			knowleageService.updateKnowleage(knowleageVO);
			return Message.success("success");
		} catch (AppleException e) {
			log.error("editKnowleage error."+e.getMessage(),e);
			return Message.error("更新失败."+e.getMessage());
		}
	}

	@RequestMapping(value = "/find")
	@ResponseBody
	public Message find(String knowleageTitle,String isRelease) {
		// Both filters go into the map as received, including null when a parameter is absent. If
		// the service throws, the page from getPage is returned unchanged inside a success
		// message.
		Pagination page = getPage(request);
		Map<String,String> param = new HashMap<String, String>();
		param.put("knowleageTitle", knowleageTitle);
		param.put("isRelease", isRelease);
		try {
			page = knowleageService.findKnowleageListByCondition(param, page);
			List<KTag> tags = ktagService.findAllTag();
			this.model.addAttribute("tags", tags);
			Integer maxSort = knowleageService.getMaxSort();
			this.model.addAttribute("maxSort", maxSort);
		} catch (AppleException e) {
			log.error("find error."+e.getMessage(),e);
		}
		
		return Message.success("success", page);
	}
	
	@RequestMapping(value="/find_tag")
	@ResponseBody
	public Message findTagByRefName(String tagRefName) {
		try {
			List<KTag> tags = ktagService.findTagByRefName(tagRefName);
			return Message.success("success", tags);
		} catch (AppleException e) {
			log.error("findTagByRefName error."+e.getMessage(),e);
			return Message.error("查询异常."+e.getMessage());
		}
	}
	
	@RequestMapping(value="/delete")
	@ResponseBody 
	public Message deleteKnowleageById(Integer knowleageId) {
		try {
			// Any AppleException from the service becomes an error Message carrying its text, so
			// the client sees a failure rather than success.
			knowleageService.deleteKnowleageById(knowleageId);
			return Message.success("success");
		} catch (AppleException e) {
			log.error("deleteKnowleageById error."+e.getMessage(),e);
			return Message.error("删除失败."+e.getMessage());
		}
		
	}

	@RequestMapping(value="/review/{knowleageId}")
	public String toReview(@PathVariable("knowleageId")Integer knowleageId,Model model) {
		try {
			// A missing id returns the 404 view instead of loading; the three-argument
			// getKnowleageById overload takes the id in third position.
			if(knowleageId == null) {
				return "error/error_404";
			}
			KKnowleageVO knowleageVo = knowleageService.getKnowleageById(null,null,knowleageId);
			
			model.addAttribute("knowleageVo", knowleageVo);
		} catch (AppleException e) {
			log.error("toReview error."+e.getMessage(),e);
		}
		
		return "knowleage/knowleage_review";
	}
	
	/** 输入值信息效验
	 * @param knowleageVO 封装对象
	 * @return 错误信息，校验通过时返回null
	 */
	public Message validateInputMessage(KKnowleageVO knowleageVO) {
		//  输入值效验
		if(knowleageVO == null) {
			// Checks run in a fixed order and the first failure is returned, so a null object,
			// then a missing title or one longer than 60 characters, are reported before any tag
			// or SEO problem.
			return Message.error("未获取到更新的对象信息.");
		}
		
		if(knowleageVO.getKnowleageTitle() == null) {
			return Message.error("必须给当前知识信息填写标题.");
		}
		if(knowleageVO.getKnowleageTitle().length() > 60) {
			return Message.error("当前知识信息填写标题长度超过最大限制60个字符.");
		}
		
		// A null or empty tag list is rejected here, so the size check below is true for every
		// list that reaches it.
		if(knowleageVO.getKnowleageTag() == null || knowleageVO.getKnowleageTag().isEmpty()) {
			return Message.error("未获取到给当前文章设置的标签.");
		}

		if(knowleageVO.getKnowleageTag().size() > 0) {
			List<KKnowleageTagVO>  knowleageTagList = knowleageVO.getKnowleageTag();
			int tagsCount  = 0;// 必须大于0，小于10
			String  tagNameTmp = "";
			// Only entries with isDelete equal to 0 count as active. The loop stops at the first
			// active tag whose name exceeds 40 characters, so only that one name is reported. With
			// A, B and C active and D marked deleted, tagsCount ends at 3; ten active tags give 10
			// and fail the limit of 9.
			for(KKnowleageTagVO kKnowleageTagVO : knowleageTagList) {
				if(kKnowleageTagVO.getIsDelete() == 0 && kKnowleageTagVO.getTagName().length() > 40) {
					if(!"".equals(tagNameTmp)) {
						tagNameTmp += ",";
					}
					tagNameTmp += kKnowleageTagVO.getTagName();
					break;
				}
				if(kKnowleageTagVO.getIsDelete() == 0) {
					tagsCount++;
				}
			}
			
			if(!StringUtils.isEmpty(tagNameTmp)) {
				return Message.error("标签:"+tagNameTmp+"长度超过限制40给字符.");
			}
			
			if(tagsCount <= 0) {
				return Message.error("必须给当前文章设置的标签.");
			}
			
			if(tagsCount > 9) {
				return Message.error("给当前文章设置的标签不能超过9个.");
			}
		}
		
		// SEO fields are optional: each is checked only when non-empty, with limits of 60, 120 and
		// 300 characters for title, keywords and description.
		if(!StringUtils.isEmpty(knowleageVO.getSeoTitle())) {
			if(knowleageVO.getSeoTitle().length() > 60) {
				return Message.error("SEO标题超过长度限制60个字符.");
			}
		}
		
		if(!StringUtils.isEmpty(knowleageVO.getSeoKeyword())) {
			if(knowleageVO.getSeoKeyword().length() > 120) {
				return Message.error("SEO关键字超过长度限制120个字符.");
			}
		}
		
		if(!StringUtils.isEmpty(knowleageVO.getSeoKeydesc())) {
			if(knowleageVO.getSeoKeydesc().length() > 300) {
				return Message.error("SEO描述超过长度限制300个字符.");
			}
		}
		
		return null;
	}


}
