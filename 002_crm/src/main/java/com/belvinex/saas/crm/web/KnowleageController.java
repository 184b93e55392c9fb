/*
 * Renders the knowledge pages: a list by category, a list by tag and a single-entry detail page,
 * each with "type" set to knowleage. Both lists build a Pagination from the pageNo path segment at
 * 20 rows per page. IKnowleageService fills the page, which goes into the model with the id the
 * view needs for its links. Lookups that throw AppleException are logged and the view still
 * renders, only without the attributes that failed.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.AppleException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.KKnowleageVO;
import com.belvinex.biz.crm.pojo.KTag;
import com.belvinex.biz.crm.service.IKTagService;
import com.belvinex.biz.crm.service.IKnowleageCategoryService;
import com.belvinex.biz.crm.service.IKnowleageService;
import com.belvinex.saas.crm.common.web.BaseController;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/knowleage")
public class KnowleageController extends BaseController {
	
	@Resource
	private IKnowleageService knowleageService;
	@Resource
	private IKnowleageCategoryService KnowleageCategoryService;
	@Resource
	private IKTagService ktagService;
	

	@RequestMapping("/index/{categoryId}/{pageNo}")
	public String toKnowleageIndex(@PathVariable("categoryId")Integer categoryId,@PathVariable("pageNo")Integer pageNo,Model model){
		model.addAttribute("type", "knowleage");
		// The page size is fixed at 20, so /knowleage/index/3/2 asks the service for page 2 of
		// category 3, with 20 rows per page.
		Pagination page =  new Pagination(pageNo,20L);
		// The service hands back a Pagination, and the model gets that returned object, not the
		// one built above.
		page = knowleageService.findKnowleageListByCategoryId(categoryId,page);
		model.addAttribute("page",page);
		model.addAttribute("categoryId",categoryId);
		return "index/knowleage_index";
	}
	
	@RequestMapping("/tag/{tagId}/{pageNo}")
	public String toKnowleageTag(@PathVariable("tagId")Integer tagId,@PathVariable("pageNo")Integer pageNo,Model model){
		model.addAttribute("type", "knowleage");
		Pagination page =  new Pagination(pageNo,20L);
		page = knowleageService.findKnowleageListByTagId(tagId,page);
		model.addAttribute("page",page);
		model.addAttribute("tagId",tagId);
		// The tag name is looked up apart from the list, so an unknown tag (null) or a failed
		// lookup drops only tagName while the entries still show.
		try {
			KTag tag = ktagService.getTagById(tagId);
			if(tag != null)
				model.addAttribute("tagName",tag.getTagName());
		} catch (AppleException e) {
			log.error("toKnowleageTag error."+e.getMessage(),e);
		}
		return "index/knowleage_tagList";
	}
	
	@RequestMapping("/detail/{key}/{keyId}/{knowleageId}")
	public String toKnowleageDetail(@PathVariable("key")String key,@PathVariable("keyId")Integer keyId,@PathVariable("knowleageId")Integer knowleageId,Model model){
		model.addAttribute("type", "knowleage");
		try {
			// key and keyId go both into the service lookup and, unchanged, back into the model
			// for the view.
			KKnowleageVO knowleageVo = knowleageService.getKnowleageById(key, keyId, knowleageId);
			// These attributes are added only after the lookup succeeds, so on AppleException the
			// view gets nothing but "type".
			model.addAttribute("key",key);
			model.addAttribute("keyId",keyId);
			model.addAttribute("knowleageVo",knowleageVo);
		} catch (AppleException e) {
			log.error("toKnowleageDetail error."+e.getMessage(),e);
		}
		return "index/knowleage_tagDetail";
	}
}
