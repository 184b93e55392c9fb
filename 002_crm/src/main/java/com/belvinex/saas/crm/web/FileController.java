/*
 * Stores, serves and deletes files in the directory named by the file_upload_path setting. Upload
 * checks one multipart file for name, size and an extension whitelist. It saves the file under a
 * random UUID name that keeps the original extension and returns both names and a size label.
 * Download and delete first resolve the requested name and pass it through isInDirectory. That
 * method compares canonical paths and accepts only files below the base directory.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.saas.crm.common.util.FileUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/file")
public class FileController extends BaseController {

	public static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

	/**
	 * Extensions are matched case-insensitively by checkFileType, so "photo.Jpg" passes.
	 */
	public static final String[] FILE_TYPE = new String[] { "TXT", "DOC", "DOCX", "HLP", "WPS", "RTF", "PDF", "XLS", "XLSX", "CSV", 
		"BMP", "GIF", "JPG", "PIC", "PNG", "TIF",
		"WAV", "AIF", "AU", "MP3", "RAM", "WMA", "MMF", "AMR", "AAC", "FLAC"};

	@RequestMapping("/upload")
	@ResponseBody
	public  Message upload(HttpServletResponse response, MultipartFile uploadFile) {
		response.setContentType("text/plain;charset=UTF-8");
		getRequest();

		if (uploadFile == null) {
			return Message.error("文件上传失败");
		}
		if (!checkFile(uploadFile)) {
			return Message.error("文件格式不正确");
		}
		String fileName = uploadFile.getOriginalFilename();
		// 获取路径
		// 文件上传路径
		String path = PropertyConfigurer.getString("file_upload_path", "");

		/** 文件上传 */
		String fileRealName = UUID.randomUUID().toString() + fileName.substring(fileName.lastIndexOf("."));
		// The saved name is a random UUID plus the original extension, e.g. "report.pdf" is stored
		// as "<uuid>.pdf". The original name is returned separately for display.
		try {
			FileUtil.saveFile(path, fileRealName, uploadFile);
		} catch (AppleException e) {
			log.error(e.getMessage());
			// Only the SAVE_ERROR code gets its own message. Any other AppleException code gives
			// the generic upload failure.
			if (e.getCode().equals("SAVE_ERROR")) {
				return Message.error("文件保存失败");
			}
			return Message.error("文件上传失败");
		}

		Map<String, String> result = new HashMap<String, String>();
		result.put("fileName", fileName);
		result.put("fileRealName", fileRealName);
		result.put("fileSize", getFileSize(uploadFile));

		return Message.success("文件上传成功", result);
	}

	@RequestMapping("/download")
	public void download(HttpServletResponse response, String fileName) {
		// 获取实际路径（文件路径+虚拟路径）
		String path = PropertyConfigurer.getString("file_upload_path", "");
		// The requested name is joined directly onto the configured path with no separator added
		// between them.
		File file = new File(path + fileName);
		// Download returns silently and only logs when the resolved file falls outside the base
		// directory. Being a void handler, it sends nothing back in that case.
		if (!isInDirectory(path, file)) {
			log.error("文件不存在");
			return;
		}
		if (file.exists()) {
			try {
				// The name is URL-encoded for the header, so a space in "my file.txt" appears as
				// "+".
				response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
				// 获取文件输入流
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
				// 获取文件输出流
				BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream());
				
				// The file is copied to the response in 1 KB chunks until read returns -1.
				byte[] buffer = new byte[1024];
				int len;
				//开始写文件
				while ((len = bin.read(buffer)) != -1) {
					bout.write(buffer, 0, len);
				}
				bin.close();
				bout.close();
			} catch (Exception e) {
				// Any failure while streaming is only logged. The client gets whatever bytes were
				// already written.
				log.error(e.getMessage());
			}
		} else {
			log.error("文件不存在");
		}
	}
	
	@RequestMapping("/deleteFile")
	@ResponseBody
	public Message deleteFile(String fileName) {
		// Deletion uses FileUtil's own upload path and absolute-path resolution for both the check
		// and the delete.
		if (!isInDirectory(FileUtil.getUploadFilePath(), new File(FileUtil.getAbsolutePath(fileName)))) {
			return Message.error("文件不存在");
		}
		FileUtil.deleteFile(FileUtil.getAbsolutePath(fileName));
		
		return Message.success("删除文件成功");
	}
	private boolean checkFile(MultipartFile file) {
		String fileName = file.getOriginalFilename();
		long size = file.getSize();
		if (StringUtils.isEmpty(fileName) || 0 == size) {
			return false;
		}
		if (size > MAX_FILE_SIZE) {
			return false;
		}

		return checkFileType(fileName);
	}

	private boolean isInDirectory(String path, File file) {
		try {
			File dir;
			// The base directory depends on the path's form: empty means the working directory,
			// and a trailing separator means the path itself. Otherwise the parent of the path is
			// used, e.g. "/data/up" checks against "/data".
			if (path.isEmpty()) {
				dir = new File(".");
			} else if (path.endsWith("/") || path.endsWith(File.separator)) {
				dir = new File(path);
			} else {
				File parent = new File(path).getAbsoluteFile().getParentFile();
				dir = parent == null ? new File(path) : parent;
			}
			// Canonical paths resolve ".." and links, so a name like "../x" that lands outside the
			// base fails the prefix test.
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/up2/x" from matching the base
			// "/data/up".
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			log.error(e.getMessage());
			return false;
		}
	}

	private boolean checkFileType(String fileName) {
		// The extension is the text after the last dot. A name with no dot is compared as a whole.
		String type = fileName.substring(fileName.lastIndexOf(".") + 1);
		for (int i = 0; i < FILE_TYPE.length; i++) {
			if (type.equalsIgnoreCase(FILE_TYPE[i]))
				return true;
		}
		return false;
	}
	
	private String getFileSize(MultipartFile file) {
		long size = file.getSize();
		if (size >= 0) {
			// Bytes are divided by 1024 and shown with two decimals, e.g. 1536 bytes gives
			// "1.50kb".
			return  String.format("%.2f", size / (1024.0)) + "kb";
		}
		return "0kb";
	}
}
