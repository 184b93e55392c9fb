/*
 * Serializable record of one mail attachment. Its size is kept as already-formatted text rather
 * than as a byte count, and isSuccess is a Boolean, so it can be null as well as true or false.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * 邮件附件：文件在 fileUrl + "/" + fileName 下载
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;

	/** 附件所在的目录地址 */
	private String fileUrl;

	/** 例：1.25KB */
	private String fileSize;

	/** 上传是否成功 */
	private Boolean isSuccess;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
