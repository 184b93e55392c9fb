package com.belvinex.biz.crm.service;

/**
 * 知识库分类（官网的知识库页面注入，未调用其方法）
 */
public interface IKnowleageCategoryService {
}
