/*
 * Tracks one Excel import per user and module: a caller can test isExistProgress before
 * startProgress, then poll getProgress.
 */
package com.belvinex.biz.crm.service;

import java.util.Map;

/**
 * 导入Excel的进度，每个用户每个模块同时只有一个导入
 */
public interface IImportProgressService {

	boolean isExistProgress(String moduleType, String userId);

	void startProgress(String moduleType, String userId);

	Map<String, Object> getProgress(String moduleType, String userId);
}
