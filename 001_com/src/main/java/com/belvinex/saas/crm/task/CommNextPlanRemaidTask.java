/*
 * Runs at second 7 of every tenth minute from 08:00 through 20:59. Each pass fetches up to 300
 * communications that are due for a next-plan reminder, sends each one through
 * weixinPushService.commPlanRemaid and writes the returned object back. The page number is never
 * advanced here, so every pass asks for page 1 again.
 */
package com.belvinex.saas.crm.task;

import com.appleframework.exception.AppleException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IWeixinPushService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CommNextPlanRemaidTask {

	private static Logger log= LoggerFactory.getLogger(CommNextPlanRemaidTask.class);
	
	@Resource
	private ICommunicationService communicationService;
	@Resource
	private IWeixinPushService weixinPushService;
	
	@Scheduled(cron = "7 */10 8-20 * * ? ")
	public void nextPlanRemaid(){
		
		//1.查询所有待提醒的拜访报告
		Pagination page = new Pagination();
		page.setPageNo(1l);
		// At most 300 records are handled per pass.
		page.setPageSize(300l);
		int doTimes = 3;
		boolean addDoTimeflag = true;
		
		while(doTimes>0){//默认做三次
			page = this.communicationService.findRemaidComm(page);
			List<CCommunication> list = page.getList();
			if(list!=null){
				log.info("拜访报告下一步行动提醒:list="+list.size());
				log.info("拜访报告下一步行动提醒:TotalPage="+page.getTotalPage());
				for(CCommunication cCommunication:list){
					try {
						// If the push throws AppleException, the unchanged object is still written
						// back below.
						cCommunication = weixinPushService.commPlanRemaid(cCommunication);
					} catch (AppleException e) {
						e.printStackTrace();
					}
					communicationService.updateEntity(cCommunication);
				}
			}
			doTimes--;
			// With more than 100 pages after the first pass, the budget rises once from 2 to 5,
			// allowing at most six passes in all.
			if(page.getTotalPage()>100l&&addDoTimeflag){//缓存数据超过一定数量，做多三次累加
				doTimes+=3;
				addDoTimeflag  = false;
			}else if (page.getTotalPage()==1l) {//只有一页数据，可以全部做完
				doTimes = 0;
			}
		}
	}
	
}
