package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.model.CustomerVsPush;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.CCustomerPush;

import java.util.List;
import java.util.Map;

/**
 * 推荐客户：把客户的抓取结果推送给客户的负责人
 */
public interface ICustomerPushService {

	CCustomerPush getEntityById(String pushId);

	/**
	 * 用户打开推送：标记为已读（第一次打开时记下时间）并取出，不存在时为null
	 */
	CCustomerPush updateReadThenGet(String pushId);

	/**
	 * 标记推送为有用
	 */
	void updateUsefull(String pushId);

	/**
	 * 标记推送为不关心
	 */
	void notCare(String pushId);

	/**
	 * 保存不需要此类客户的原因
	 */
	void saveReason(String pushId, String reason);

	/**
	 * 系统推荐：从客户的抓取结果中取第一个还没推送过的，推送给客户的负责人；
	 * 客户为空、没有负责人或没有可推送的结果时不推送，返回null
	 */
	CCustomerPush recommOneCustomer(CCustomer customer);

	/**
	 * 同类公司：id 为推送编号时取其客户的抓取结果，否则把 id 当作客户编号
	 */
	List<CrawleResultVO> findLikeResult(String id);

	/**
	 * 推送预览（不保存）：把选中的抓取结果填入推送，接收人为该客户的负责人；
	 * pushId 可为空，不为空时须与抓取结果是同一个客户；结果或客户不存在时为null
	 */
	CCustomerPush getSelectedPush(AdminUser user, String pushId, String selectedId);

	/**
	 * 系统中的客户及其最近一次推送，按客户创建时间倒序，列表为 CustomerVsPush
	 * param：createType, startTime, endTime, pushStartTime, pushEndTime (yyyy-MM-dd), chargeUserName, companyName (模糊),
	 * pushStatus（1 已推送，0 未推送），为null的不作条件
	 */
	Pagination findSystemCustomer(Map<String, Object> param, Pagination page);

	/**
	 * 导出：同上条件的全部
	 */
	List<CustomerVsPush> findSystemCustomer(Map<String, Object> param);

	/**
	 * 后台推送：按 forCustomerId 推送给该客户的负责人，内容为提交的公司信息，空的项取自 resultId 的抓取结果；
	 * 每次推送新增一条，客户不存在、没有负责人或没有公司名称时不推送，返回null
	 */
	CCustomerPush pushCustomer(AdminUser user, CCustomerPush customerPush);

	/**
	 * 后台推送选中的抓取结果给该客户的负责人；结果或客户不存在时返回null
	 */
	CCustomerPush pushSelected(AdminUser user, String resultId);
}
