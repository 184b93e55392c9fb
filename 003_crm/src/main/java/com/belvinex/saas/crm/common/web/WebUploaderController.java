/*
 * Handles image uploads at /commonapi/do_upload_image. uploadFile rejects files of 5 MB or more,
 * and uploadSingle then checks the extension against allowSuffix along with a 10,000,000-byte
 * limit. It writes the file under static/images in the web app's real path, named from the current
 * time, and pushes it over SFTP to a server configured through the html.resource.* properties. The
 * outcome is returned as a WebUploaderInfo inside a success Message, and any exception becomes a
 * generic error Message.
 */
package com.belvinex.saas.crm.common.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.util.date.DateUtil;
import com.belvinex.saas.crm.common.util.SFTPFileTool;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 功能描述：此控制器主要为上传文件用
 */
@Controller
@RequestMapping("/commonapi")
public class WebUploaderController extends BaseController {
	/**
	 * Result payload for one upload: the stored name, the original client name, the size in bytes,
	 * and the public path built from the configured DB prefix.
	 */
	class WebUploaderInfo
	{
		/** 上传文件名称 */
		 private String fileName;
		 /** 原文件名称 */
		 private String fileRealName;
		 /** 文件大小  */
		 private long fileSize; 
		 /** 返回图片路径 */
		 private String returnImagePath; 
		/**
		 * @return fileName
		 */
		public String getFileName() {
			return fileName;
		}
		/**
		 * @param fileName 要设置的 fileName
		 */
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		/**
		 * @return fileRealName
		 */
		public String getFileRealName() {
			return fileRealName;
		}
		/**
		 * @param fileRealName 要设置的 fileRealName
		 */
		public void setFileRealName(String fileRealName) {
			this.fileRealName = fileRealName;
		}
		/**
		 * @return fileSize
		 */
		public long getFileSize() {
			return fileSize;
		}
		/**
		 * @param fileSize 要设置的 fileSize
		 */
		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
		/**
		 * @return returnImagePath
		 */
		public String getReturnImagePath() {
			return returnImagePath;
		}
		/**
		 * @param returnImagePath 要设置的 returnImagePath
		 */
		public void setReturnImagePath(String returnImagePath) {
			this.returnImagePath = returnImagePath;
		}  
	}
	 
    /** 允许上传的后缀名 1.png;2.jpg;3.jpeg;4.gif*/  
    private String allowSuffix = "jpg,png,gif,jpeg";
    /** 允许上传的文件大小 */  
    private  long allowSize = 600000000;
    private  String fileName;

    private  String[] fileNames;
 
    /**
     * 文件上传方法  
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value="/do_upload_image")  
    @ResponseBody
    public Message uploadFile(@RequestParam("file")MultipartFile file,HttpServletRequest request,HttpServletResponse response){ 
    	try {
    		// This save path is only logged here; uploadSingle rereads html.resource.save.path
    		// with an empty default as the SFTP target.
    		String fileSavePath = PropertyConfigurer.getString("html.resource.save.path",getRequest().getContextPath())+ "/";
    		String returnImagePath = PropertyConfigurer.getString("html.resource.db.save.path",getRequest().getContextPath());
    		// The limit is 1024 * 1024 * 5 = 5242880 bytes, and because the test uses >=, a file
    		// of exactly that size is rejected.
    		if(file.getSize() >= (1024 * 1024 * 5)) {
    			return Message.error("上传的图片大小超过5M，请重新选择图片.");
    		}
			log.info("文件上传保存目录："+fileSavePath);
			WebUploaderInfo web  = uploadSingle(file,fileSavePath,returnImagePath,request);
			return Message.success("success",web);
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including the format and size messages thrown by uploadSingle,
			// reaches the caller as this single text.
			return Message.error("上传失败.");
		}
    } 
    
     
    /** 
     * 单文件上传 
     * @param file 
     * @param fileSavePath 
     * @param returnImagePath 
     * @param request 
     * @return 
     * @throws Exception 
     */  
    public  WebUploaderInfo uploadSingle(MultipartFile file, String fileSavePath, String returnImagePath, 
			HttpServletRequest request) throws Exception{  
    	
    	WebUploaderInfo web = null;
        try{  
        	 // The suffix is the text after the last dot. A name with no dot gives lastIndexOf -1,
        	 // so substring(0) makes the whole name the suffix.
        	 String suffix = file.getOriginalFilename().substring(file.getOriginalFilename().lastIndexOf(".")+1);  
             // The check is case-insensitive: "Photo.JPG" gives "jpg", index 0, and passes, while
             // "a.doc" gives -1. The stored name still keeps the original "JPG".
             int length = Arrays.asList(this.getAllowSuffix().split(",")).indexOf(suffix.toLowerCase());  
        	if(length==-1){  
                    throw new Exception("请上传允许格式的文件"); 
            }else if(file.getSize()>10000000){ 
            		throw new Exception("您上传的文件大小已经超出范围"); 
            }else{ 
				 // 先保存到本地，再通过SFTP上传到资源服务器
				 String localPath = request.getSession().getServletContext().getRealPath("/")+"/static/images/";
            	File destFile = new File(localPath); 
            	if(!destFile.exists()){
            		log.info("目录不存在，创建目录："+localPath);
            		destFile.mkdirs(); 
            	} 
            	 // The new name is the 14-digit yyyyMMddHHmmss timestamp plus the original suffix.
            	 // The client file name is discarded.
            	 String fileNameNew = DateUtil.DateToString(new Date(),"yyyyMMddHHmmss") + "." + suffix;

				 File f = new File(localPath+fileNameNew);
				 // The upload must be written to disk before SFTP runs, because sf.upload reads
				 // the local file by path.
				 file.transferTo(f);
				 f.createNewFile();

				SFTPFileTool sf = new SFTPFileTool();
				// The port is parsed with Integer.valueOf, so a missing html.resource.port
				// (default "") throws NumberFormatException. uploadFile turns that into its error
				// Message.
				ChannelSftp sftp = sf.connect(PropertyConfigurer.getString("html.resource.server",""),
						Integer.valueOf(PropertyConfigurer.getString("html.resource.port","")),
						PropertyConfigurer.getString("html.resource.username",""),
						PropertyConfigurer.getString("html.resource.userpwd",""));
				sf.upload(PropertyConfigurer.getString("html.resource.save.path",""),localPath+fileNameNew,sftp);

            	web = new WebUploaderInfo();
            	web.setFileName(fileNameNew);
    		    web.setFileRealName(file.getOriginalFilename());
    		    web.setFileSize(file.getSize());
    		    // No separator is inserted, so html.resource.db.save.path must end with one for
    		    // the returned path to be valid.
    		    web.setReturnImagePath(returnImagePath+fileNameNew); 
    		    
            	log.info("文件上传成功,新文件名："+fileNameNew+"\t返回路径："+web.getReturnImagePath());
			    return web;
            }   
        } catch (Exception e) {  
            throw e;
        }   
    }  
    
    public String getAllowSuffix() {
		return allowSuffix;
	}
	public void setAllowSuffix(String allowSuffix) {
		this.allowSuffix = allowSuffix;
	}
	public long getAllowSize() {
		return allowSize;
	}

	public void setAllowSize(long allowSize) {
		this.allowSize = allowSize;
	}

	public String getFileName() {

		return fileName;
	}

	public void setFileName(String fileName) {

		this.fileName = fileName;
	}

	public String[] getFileNames() {

		return fileNames;
	}

	public void setFileNames(String[] fileNames) {

		this.fileNames = fileNames;
	}
}
