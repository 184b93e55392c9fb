package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.KKnowleageTagVO;

import java.util.List;

/**
 * 知识与标签的关系
 */
public interface IKnowleageTagService {

	/** 文章的标签改为表单提交的（isDelete 为 1 的和名称为空的不算） */
	void saveKnowleageTags(Integer knowleageId, List<KKnowleageTagVO> tags);

	/** 文章的标签 */
	List<KKnowleageTagVO> findTagsByKnowleageId(Integer knowleageId);
}
