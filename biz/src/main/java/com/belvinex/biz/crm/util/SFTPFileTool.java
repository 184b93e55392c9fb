/*
 * Opens a password-authenticated SFTP channel and uploads a local file into a remote directory
 * tree over it. connect must come first, and upload takes the channel that connect returned.
 * upload changes that channel's current directory and leaves it there.
 */
package com.belvinex.biz.crm.util;

import com.appleframework.exception.ServiceException;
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
 * SFTP连接资源服务器，上传文件
 */
public class SFTPFileTool {

	/**
	 * 以用户名、密码连接SFTP服务器
	 */
	public static ChannelSftp connect(String host, int port, String username, String password) throws ServiceException {
		try {
			Session session = new JSch().getSession(username, host, port);
			session.setPassword(password);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			// The session connect and the channel connect each wait up to 30000 ms. The returned
			// channel keeps its session open, and nothing here disconnects either of them.
			session.connect(30000);
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(30000);
			return sftp;
		} catch (JSchException e) {
			throw new ServiceException("SFTP_CONNECT_ERROR", "连接资源服务器失败：" + e.getMessage());
		}
	}

	/**
	 * 上传文件到远程目录（目录不存在时逐级创建），文件名不变
	 */
	public static void upload(String directory, File file, ChannelSftp sftp) {
		try {
			// An absolute path is walked from the root. A relative path is walked from wherever
			// the channel already is, such as the target of a previous upload.
			if (directory.startsWith("/")) {
				sftp.cd("/");
			}
			for (String dir : directory.split("/")) {
				if (dir.isEmpty()) {
					continue;
				}
				try {
					// Each segment is entered if it exists, otherwise created and then entered, so
					// "/res/img" on an empty server makes res and then img.
					sftp.cd(dir);
				} catch (SftpException e) {
					sftp.mkdir(dir);
					sftp.cd(dir);
				}
			}
			try (InputStream in = new FileInputStream(file)) {
				// The remote file takes the local file's name and is written in JSch's default
				// overwrite mode.
				sftp.put(in, file.getName());
			}
		} catch (SftpException | IOException e) {
			throw new IllegalStateException("上传文件到资源服务器失败：" + file.getName(), e);
		}
	}
}
