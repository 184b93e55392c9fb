/*
 * Adapts the business-layer static SFTP helpers to instance methods: connect opens an
 * authenticated channel, and upload sends one local file through that channel and then closes it.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.exception.ServiceException;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;

/**
 * SFTP上传文件到资源服务器（连接和上传见业务层的 SFTPFileTool）
 */
public class SFTPFileTool {

	/**
	 * 以用户名、密码连接SFTP服务器
	 */
	public ChannelSftp connect(String host, int port, String username, String password) throws ServiceException {
		return com.belvinex.biz.crm.util.SFTPFileTool.connect(host, port, username, password);
	}

	/**
	 * 上传本地文件到远程目录，文件名不变；上传后断开连接
	 */
	public void upload(String directory, String uploadFile, ChannelSftp sftp) throws Exception {
		try {
			com.belvinex.biz.crm.util.SFTPFileTool.upload(directory, new File(uploadFile), sftp);
		} finally {
			sftp.disconnect();
			sftp.getSession().disconnect();
		}
	}
}
