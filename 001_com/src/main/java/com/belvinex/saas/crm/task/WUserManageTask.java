/*
 * Spring component whose updateWUserGroup method only writes one info log line; the method has no
 * @Scheduled annotation, so it runs only when something calls it.
 */
package com.belvinex.saas.crm.task;

import com.appleframework.cache.core.CacheManager;
import com.belvinex.biz.crm.service.IWeixinUserService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WUserManageTask {

	private static Logger log= LoggerFactory.getLogger(WUserManageTask.class);
	
	@Resource
	private IWeixinUserService weixinUserService;
	@Resource
	private CacheManager cacheManager;
	
	public void updateWUserGroup()
	{
		log.info("定时更新用户分组");
	}
	
	
}
