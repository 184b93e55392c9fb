package com.belvinex.saas.crm.common.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * SFTP上传文件到资源服务器
 */
public class SFTPFileTool {

	/**
	 * 以用户名、密码连接SFTP服务器
	 */
	public ChannelSftp connect(String host, int port, String username, String password) throws JSchException {
		Session session = new JSch().getSession(username, host, port);
		session.setPassword(password);
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		session.setConfig(config);
		session.connect(30000);
		ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
		sftp.connect(30000);
		return sftp;
	}

	/**
	 * 上传本地文件到远程目录（目录不存在时逐级创建），文件名不变；上传后断开连接
	 */
	public void upload(String directory, String uploadFile, ChannelSftp sftp) throws SftpException, IOException, JSchException {
		try {
			if (directory.startsWith("/")) {
				sftp.cd("/");
			}
			for (String dir : directory.split("/")) {
				if (dir.isEmpty()) {
					continue;
				}
				try {
					sftp.cd(dir);
				} catch (SftpException e) {
					sftp.mkdir(dir);
					sftp.cd(dir);
				}
			}
			File file = new File(uploadFile);
			try (InputStream in = new FileInputStream(file)) {
				sftp.put(in, file.getName());
			}
		} finally {
			sftp.disconnect();
			sftp.getSession().disconnect();
		}
	}
}
