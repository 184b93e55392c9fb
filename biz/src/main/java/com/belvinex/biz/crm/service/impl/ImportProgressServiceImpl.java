/*
 * Keeps import progress in memory for each module type and user, under the key
 * "moduleType:userId". startProgress replaces any earlier entry with zeroed counters and finished
 * set to false. isExistProgress reports an entry that is not yet finished, and getProgress hands
 * out the live map so import code can update it in place. Entries are never removed here.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.IImportProgressService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * 导入进度保存在内存中：total 总行数，current 已处理行数，success 成功数，errors 错误，finished 是否完成
 */
@Service("importProgressService")
public class ImportProgressServiceImpl implements IImportProgressService {

	/**
	 * Concurrent maps are used at both levels so that import threads and polling requests can read
	 * and write without extra locking.
	 */
	private final Map<String, Map<String, Object>> progresses = new ConcurrentHashMap<String, Map<String, Object>>();

	@Override
	public boolean isExistProgress(String moduleType, String userId) {
		Map<String, Object> progress = progresses.get(moduleType + ":" + userId);
		// An entry whose finished flag is missing or false counts as still running.
		return progress != null && !Boolean.TRUE.equals(progress.get("finished"));
	}

	@Override
	public void startProgress(String moduleType, String userId) {
		Map<String, Object> progress = new ConcurrentHashMap<String, Object>();
		progress.put("total", 0);
		progress.put("current", 0);
		progress.put("success", 0);
		progress.put("finished", false);
		progresses.put(moduleType + ":" + userId, progress);
	}

	@Override
	public Map<String, Object> getProgress(String moduleType, String userId) {
		Map<String, Object> progress = progresses.get(moduleType + ":" + userId);
		// An unknown key returns a fresh empty map that is not stored, so any writes to it are
		// lost.
		return progress == null ? new ConcurrentHashMap<String, Object>() : progress;
	}
}
