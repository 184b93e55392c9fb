package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.KTag;

import java.util.List;

/**
 * 知识库标签
 */
public interface IKTagService {

	/** 全部标签 */
	List<KTag> findAllTag() throws AppleException;

	/** 名称中含有该文字的标签（为空时全部） */
	List<KTag> findTagByRefName(String tagRefName) throws AppleException;

	/** 标签，没有时为null */
	KTag getTagById(Integer tagId) throws AppleException;

	/** 同名的标签，没有时新建 */
	KTag getOrAddTag(String tagName);
}
