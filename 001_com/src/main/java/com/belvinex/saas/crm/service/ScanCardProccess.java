/*
 * Handles a card image sent in a message. It downloads the picture into the CardUpload directory
 * under a random UUID file name, uploads it to the image server and stores a WImage record. It
 * then runs recognition up to three times and creates the customer and contact through
 * IScanCardService. Finally it reloads the image record and stores the raw recognition text with a
 * handled state. Services are looked up by bean name on each call, so the class keeps no state.
 * Upload, recognition and card-creation failures are caught locally so later steps still run; any
 * other exception ends the run and is only logged.
 */
package com.belvinex.saas.crm.service;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.core.utils.SpringUtility;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.WImage;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IScanCardService;
import com.belvinex.biz.crm.service.IWimageService;
import com.belvinex.saas.crm.card.CamCardAPI;
import com.belvinex.saas.crm.card.CamCardUtil;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;
import com.belvinex.saas.crm.vo.WUserExt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 扫描名片上传到wechat回来的url
 * 处理流程
 * 1、下载图片到服务器       ---->2、上传到图片服务器         ----->3、识别图片信息   ----->4、写入数据到数据库
*/
public class ScanCardProccess {
	
	private static Logger log = LoggerFactory.getLogger(ScanCardProccess.class);
	
	/**
	 * @description 扫描图片的处理方法
	*/
	public static void doProccess(final WeixinRequestMsg msg,final WUserExt wuserExt){
		IWimageService imageService = (IWimageService) SpringUtility.getBean("wimageService");
		IScanCardService scanCardService = (IScanCardService) SpringUtility.getBean("scanCardService");
		//UUID作为文件名
		String fileName = UUID.randomUUID().toString() + ".jpg";
		//名片存储路径
		String filePath = PropertyConfigurer.getString("CardUpload", "");
		try {
				//1、开始下载图片
				download(msg.getPicUrl(), fileName, filePath);
				//2、开始存储图片信息
				WImage image = new WImage();
				//将图片上传到服务器
				try {
					String resUrl = HttpPostImage.uploadImage(filePath + "/" + fileName);
					// Keeps the text after the last slash, so a URL ending in "/img/b.jpg" gives
					// "b.jpg". If the upload throws, the backup path and name stay unset.
					String resFileName = resUrl.substring(resUrl.lastIndexOf("/") + 1,resUrl.length());
					image.setBakPath(resUrl);
					image.setBakName(resFileName);
				} catch (Exception e) {
					log.error("上传到资源服务器失败！");
					e.printStackTrace();
				}
				WUser wuser = wuserExt.getWuser();
				String id = UUID.randomUUID().toString();
				image.setId(id);
				image.setFileName(fileName);
				// The same path that download wrote and that each recognition attempt reads.
				image.setFilePath(filePath + "/" + fileName);
				image.setFromUser(msg.getFromUser());
				image.setToUser(msg.getToUser());
				image.setUrl(msg.getPicUrl());
				image.setUserId(wuser.getBindUserId());
				image.setOpenId(msg.getFromUser());
				image.setCreateTime(new Date());
				
				// Saved before recognition so the record can be reloaded by id at the end.
				imageService.addEntity(image);
				//3、识别名片信息
				log.info("【名片识别】 s:"+fileName);
				String jsonString = null;
				// Each attempt runs in a new thread, and the loop stops at the first non-null
				// result.
				for(int i=1; i<=3; i++){
					log.info("【名片识别】:第"+i+"次"+fileName);
					//创建任务
					CamCardUtil task = new CamCardUtil(filePath + "/" + fileName);
					//创建一个FutureTask
					FutureTask<String> futureTask = new FutureTask<String>(task);
					//执行任务
					Thread thread = new Thread(futureTask);
					thread.start();
					//返回结果
					try {
						// 最多等待任务 8 秒  
						// 如果还未完成就 执行 cancel 方法 
						thread.join(8000);
						if (futureTask.isDone()) {
							jsonString = futureTask.get();
						}else {
							log.info("cancel:"+futureTask.cancel(true));
							log.info("isCancelled:"+futureTask.isCancelled());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(jsonString != null){
						//跳出外层循环
						break;
					}
				}
				log.info("【名片识别】 e:"+ fileName);
				// A null result is not converted; the contact below then starts empty.
				CContacts contacts = null;
				CCustomer customer = null;
				if(jsonString == null){
					log.info("【名片识别】 r:接口调用失败失败" + fileName);
				}else{
					contacts = CamCardAPI.convertToCContacts(jsonString);
					customer = CamCardAPI.convertToCCustomer(jsonString);
				}
				if(customer != null){
					customer.setCreateType("SCAN");
				}
				BUser user = wuserExt.getUser();
				if(contacts == null){
					contacts = new CContacts();
				}
				// Set even when recognition failed; the path is null if the upload failed. A null
				// customer is still passed to addCard.
				contacts.setImage(image.getBakPath());
				contacts.setCreateType("SCAN");
				//写入数据库
				try {
					scanCardService.addCard(customer,contacts,user);
				} catch (Exception e) {
					log.error(e.getMessage());
				}
				// The reloaded record takes the recognition text, which is null when all attempts
				// failed, plus the handled state and time.
				image = imageService.getEntityById(image.getId());
				image.setRecognizeStr(jsonString);
				image.setState("handl");
				image.setHandelTime(new Date());
				imageService.updateEntity(image);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
	}
	
	/** Url:图片地址;path:本地保存地址;fileName:保存图片名称  */
	private static void download(String urlString,String fileName,String savePath) throws Exception {
		// Copies the stream in 1 KB chunks to savePath/fileName and creates the directory first if
		// needed. Only a 5 s connect timeout is set. Errors are printed, not thrown, so the caller
		// continues even without a file.
		HttpURLConnection con = null;
		try {
			// 构造URL
            URL url = new URL(urlString);
            // 打开连接
            con = (HttpURLConnection)url.openConnection();
            //设置请求超时为5s
            con.setConnectTimeout(5*1000);
            // 输入流
            InputStream is = con.getInputStream();
            // 1K的数据缓冲
            byte[] bs = new byte[1024];
            // 读取到的数据长度
            int len;
            // 输出的文件流
            File sf = new File(savePath);
            if(!sf.exists()){
                sf.mkdirs();
            }
            OutputStream os = new FileOutputStream(sf.getPath()+"/"+fileName);
            // 开始读取
            while( (len = is.read(bs)) != -1 ){
              os.write(bs, 0, len);
            }
            // 完毕，关闭所有链接
            os.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
		finally{
			if(con != null){
				// Runs in finally, so the connection is released even when reading fails.
				con.disconnect();
			}
		}
     }
}
