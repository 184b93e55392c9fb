/*
 * Local file storage helpers. saveFile writes an upload or a stream under a directory after
 * resolveInPath checks the name stays inside it, creating the directory when needed; uploadFile
 * copies a stream into the attachment area that AzureUtil resolves. Deletion either empties a tree
 * recursively or removes one file named relative to the configured upload path, which
 * getAbsolutePath prepends by plain concatenation. formatFileSize renders byte counts for display.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.util.AzureUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class FileUtil {

	public static Logger log = LoggerFactory.getLogger(FileUtil.class);

	public static final String FILE_SEPARATOR = "/";
	/**
	 * A property key, not a path; getUploadFilePath reads the upload directory under it.
	 */
	public static final String UPLOAD_FILE_PATH = "file_upload_path";//配置存放路径标记

    /**
     * 存放上传的文件
     * @param path	存放路径
     * @param fileName	文件名
     * @param uploadFile 上传的文件
     * @throws AppleException
     * @Title: saveFile
     */
	public static void saveFile(String path, String fileName,
			MultipartFile uploadFile) throws AppleException {
		try {
			// A name resolving outside path makes resolveInPath throw IOException, which surfaces
			// as ServiceException SAVE_ERROR like any write failure.
			File file = resolveInPath(path, fileName);
			if (!file.exists()) {
				createPath(path);
				file.createNewFile();
			}
			uploadFile.transferTo(file);
		} catch (IOException e) {
			log.error(e.getMessage());
			throw new ServiceException("SAVE_ERROR", "文件保存失败");
		}
	}
	
	/**
	 * Stream variant: copies in through a 1024-byte buffer into the resolved file, replacing
	 * earlier content, and closes in through the wrapping stream.
	 */
	public static void saveFile(String path, String fileName,
			InputStream in) throws AppleException {
		try {
			File file = resolveInPath(path, fileName);
			if (!file.exists()) {
				createPath(path);
				file.createNewFile();
			}
			try (BufferedInputStream bin=new BufferedInputStream(in);  
            BufferedOutputStream bout=new BufferedOutputStream(new FileOutputStream(file))) {  
            byte[] buffer=new byte[1024];  
            int len;  
            while((len=bin.read(buffer))!=-1){  
                bout.write(buffer, 0, len);  
            }  
            bin.close();  
            bout.close();  
			}
		} catch (IOException e) {
			log.error(e.getMessage());
			throw new ServiceException("SAVE_ERROR", "文件保存失败");
		}
	}
	
	
	/**
	 * Both sides are canonicalized, so ".." and symlinks are resolved before the test, and
	 * Path.startsWith compares whole name elements. With base /data/up, fileName "../upload/x"
	 * resolves to /data/upload/x, which is not under /data/up, so IOException is thrown.
	 */
	private static File resolveInPath(String path, String fileName) throws IOException {
		File base = new File(path, "").getCanonicalFile();
		File file = new File(path, fileName);
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("文件路径超出存放目录: " + fileName);
		}
		return file;
	}

	/**
	 * 创建文件夹
	 * @param path void
	 */
	public static void createPath(String path) throws AppleException {
		File filePath = new File(path);
		if (!filePath.exists()) {
			filePath.mkdirs();
		} 
	}
	
	/**
	 * 递归删除文件夹内的文件或单个文件，文件夹本身保留 void
	 */
	public static void deleteFile(File pathFile) {
		// Files are deleted depth-first while every directory, pathFile included, is kept, leaving
		// an empty tree.
		if (pathFile.isDirectory()) {
			for (File file : pathFile.listFiles()) {
				deleteFile(file);
			}
		} else {
			pathFile.delete();
		}
	}

	/**
	 * 删除图片，根据路径
	 * @param path void
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		// A missing path is only logged; deleteFile still runs and does nothing, since a missing
		// file is not a directory and its delete just returns false.
		if (!file.exists()) {
			log.error("删除失败，文件夹不存在");
		}
		deleteFile(file);
	}
	
	/**
	 * 删除图片，根据文件名
	 * @param fileName void
	 */
	public static void deleteByFileName(String fileName) {
	    String filePath = getAbsolutePath(fileName);
		deleteFile(filePath);
	}
	
    public static String getUploadFilePath() {
    	return PropertyConfigurer.getString(UPLOAD_FILE_PATH, "");
    }
    
	public static String getAbsolutePath(String fileName) {
		// No separator is added: upload path /data/up/ with a.png gives /data/up/a.png, but
		// /data/up gives /data/upa.png.
		return getUploadFilePath() + fileName;
	}

	/**
	 * 保存邮件附件到附件目录的 path 下（见 AzureUtil），同名文件覆盖
	 * @param fileName 文件名
	 * @param in 文件内容，保存后关闭
	 * @param path 存放路径，例：attachment/20150801/someone@example.com
	 * @throws ServiceException 路径超出附件目录或保存失败
	 */
	public static void uploadFile(String fileName, InputStream in, String path) throws ServiceException {
		// Parent directories are created first, and try-with-resources closes both in and the
		// output whether or not the copy succeeds.
		File file = AzureUtil.getFile(path, fileName);
		file.getParentFile().mkdirs();
		try (InputStream input = in; BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("SAVE_ERROR", "文件保存失败");
		}
	}

	/**
	 * 文件大小的显示形式，例：512B、1.25KB、3.40MB
	 */
	public static String formatFileSize(long size) {
		// Thresholds are powers of 1024; 1536 gives 1536/1024.0 = 1.5, shown as "1.50KB". Zero and
		// negatives print as plain bytes, and String.format uses the default locale, so the
		// decimal mark may be a comma.
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024 * 1024) {
			return String.format("%.2fKB", size / 1024.0);
		}
		if (size < 1024 * 1024 * 1024) {
			return String.format("%.2fMB", size / (1024.0 * 1024));
		}
		return String.format("%.2fGB", size / (1024.0 * 1024 * 1024));
	}
}
