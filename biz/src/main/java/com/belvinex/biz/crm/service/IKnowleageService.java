package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.KKnowleageVO;
import com.belvinex.biz.crm.pojo.KKnowleage;

import java.util.Map;

/**
 * 知识库文章：后台管理，官网显示已发布的
 */
public interface IKnowleageService {

	/** 最大的排序号，没有文章时为0 */
	Integer getMaxSort() throws AppleException;

	/** 是否已有同标题的文章（未删除的） */
	boolean isExistsByKnowleageTitle(String knowleageTitle) throws AppleException;

	/** 添加文章及其标签，返回带编号的文章 */
	KKnowleage addKnowleage(KKnowleageVO knowleageVO) throws AppleException;

	/**
	 * 文章及其标签，没有时为null
	 * @param isRelease 为null时不论是否发布
	 */
	KKnowleageVO getKnowleageById(Integer knowleageId, Boolean isRelease) throws AppleException;

	/**
	 * 文章及其标签，没有时为null
	 * @param key 官网的来源（index 分类、tag 标签），为null时是后台预览，不论是否发布；否则只有已发布的
	 * @param keyId 分类或标签的编号
	 */
	KKnowleageVO getKnowleageById(String key, Integer keyId, Integer knowleageId) throws AppleException;

	/** 修改文章及其标签 */
	void updateKnowleage(KKnowleageVO knowleageVO) throws AppleException;

	/**
	 * 后台的文章列表
	 * @param param knowleageTitle 标题（模糊）、isRelease 是否发布（1/true、0/false，空为全部）
	 */
	Pagination findKnowleageListByCondition(Map<String, String> param, Pagination page) throws AppleException;

	/** 删除文章 */
	void deleteKnowleageById(Integer knowleageId) throws AppleException;

	/** 官网：分类下已发布的文章 */
	Pagination findKnowleageListByCategoryId(Integer categoryId, Pagination page);

	/** 官网：有该标签的已发布的文章 */
	Pagination findKnowleageListByTagId(Integer tagId, Pagination page);
}
