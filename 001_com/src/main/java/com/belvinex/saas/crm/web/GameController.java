/*
 * Maps five paths under /game/ to fixed view names with no model data or logic. The path
 * luck/select is separate from luck and returns its own selection view.
 */
package com.belvinex.saas.crm.web;

import com.belvinex.saas.crm.common.web.BaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/game/")
@Controller
public class GameController extends BaseController {
	
	@RequestMapping("ability")
	public String toGameAbilityPage(){
		return "/game/game_ability_index";
	}
	@RequestMapping("child")
	public String toGameChildPage(){
		return "/game/game_child_index";
	}
	@RequestMapping("dobe")
	public String toGameDobePage(){
		return "/game/game_dobe_index";
	}
	@RequestMapping("luck")
	public String toGameLuckPage(){
		return "/game/game_luck_index";
	}
	@RequestMapping("luck/select")
	public String toGameLuckSelectPage(){
		return "/game/game_luck_select";
	}
}
