/*
 * Uploads, downloads and deletes files kept in one directory, taken from the file_upload_path
 * setting. An upload is checked by checkFile for name, size and extension. It is then saved by
 * FileUtil under a random UUID name that keeps the original extension, and the reply carries the
 * original name, the stored name and a size in kilobytes. Download and delete first pass the given
 * name through isPlainFileName. Download then streams the file back as an attachment, and delete
 * hands the name to FileUtil.
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.saas.crm.common.util.FileUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
@RequestMapping(value = "/h5/file")
public class FileH5Controller extends BaseController{
	
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; checkFile rejects anything larger, and also rejects an
	 * empty file.
	 */
	public static final long MAX_FILE_SIZE = 5 * 1024 * 1024;
	
	/**
	 * Allowed extensions, matched case-insensitively against the text after the last dot: "a.Pdf"
	 * passes, while "a.tar.gz" is checked as "gz" and fails.
	 */
	public static final String[] FILE_TYPE = { "TXT", "DOC", "DOCX", "HLP", "WPS", "RTF", "PDF", "XLS", "XLSX", "CSV", "BMP", "GIF", "JPG", "PIC",
		"PNG", "TIF", "WAV", "AIF", "AU", "MP3", "RAM", "WMA", "MMF", "AMR", "AAC", "FLAC" };

	/**
	 * @Description:文件上传
	 * @param response
	 * @param uploadFile
	 * @return
	 */
	@RequestMapping(value = "/upload")
	@ResponseBody
	public Message upload(HttpServletResponse response, MultipartFile uploadFile) {
		response.setContentType("text/plain;charset=UTF-8");
		if (uploadFile == null)
			return Message.error("文件上传失败");
		if (checkFile(uploadFile)) {
			String fileName = uploadFile.getOriginalFilename();
			String path = PropertyConfigurer.getString("file_upload_path", "");
			// checkFile has already confirmed a dot, so this keeps the extension, e.g. ".pdf". The
			// UUID prefix stops two uploads with the same original name from overwriting each
			// other.
			String fileRealName = UUID.randomUUID().toString() + fileName.substring(fileName.lastIndexOf("."));
			try {
				FileUtil.saveFile(path, fileRealName, uploadFile);
			} catch (AppleException e) {
				log.error(e.getMessage());
				// Only the "SAVE_ERROR" code gets its own message; every other AppleException code
				// maps to the generic upload failure.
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
		} else {
			return Message.error("文件格式不正确");
		}
	}
	
	@RequestMapping(value = "/download")
	public void download(HttpServletResponse response, String fileName) {
		String path = PropertyConfigurer.getString("file_upload_path", "");
		// The setting is joined to the name with no separator, so it must end with one for the
		// file to resolve inside the directory.
		File file = new File(path + fileName);
		BufferedInputStream bin = null;
		BufferedOutputStream bout;
		if (isPlainFileName(fileName) && file.exists()) {
			try {
				// The name is URL-encoded for the header, so "my file.pdf" is sent as
				// "my+file.pdf".
				response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
				bin = new BufferedInputStream(new FileInputStream(file));
				bout = new BufferedOutputStream(response.getOutputStream());
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = bin.read(buffer)) != -1) {
					bout.write(buffer, 0, len);
				}
				bin.close();
				bout.close();
			} catch (Exception e) {
				log.error(e.getMessage());
			} finally {
				// Closes the input again in case the copy threw before the close inside the try
				// was reached.
				try {
					if (bin != null) {
						bin.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}
		} else {
			log.error("文件不存在");
		}
	}
	
	@RequestMapping(value = "/deleteFile")
	@ResponseBody
	public Message deleteFile(String fileName) {
		if (!isPlainFileName(fileName)) {
			return Message.error("文件不存在");
		}
		FileUtil.deleteFile(FileUtil.getAbsolutePath(fileName));
		return Message.success("删除文件成功");
	}
	
	// Only bare file names may address the upload directory: no path parts, and neither "" nor "." (the directory itself).
	private boolean isPlainFileName(String fileName) {
		// Any ".." anywhere is refused, so even "a..txt" is rejected, not just "../x".
		return StringUtils.hasLength(fileName) && !".".equals(fileName) && fileName.indexOf("..") < 0 && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0;
	}
	
	private boolean checkFile(MultipartFile file) {
		String fileName = file.getOriginalFilename();
		long size = file.getSize();
		if (StringUtils.isEmpty(fileName) || size == 0)
			return false;
		// A file of exactly MAX_FILE_SIZE is still accepted; only sizes above it fail.
		if (size > MAX_FILE_SIZE) {
			return false;
		}
		return checkFileType(fileName);
	}
	
	private boolean checkFileType(String fileName) {
		if (fileName.lastIndexOf(".") < 0) {
			return false;
		}
		String type = fileName.substring(fileName.lastIndexOf(".") + 1);
		for (int i = 0; i < FILE_TYPE.length; i++) {
			if (type.equalsIgnoreCase(FILE_TYPE[i])) {
				return true;
			}    
		}
		return false;
	}
	
	private String getFileSize(MultipartFile file) {
		long size = file.getSize();  //单位是b
		if (size >= 0) {
			// Bytes divided by 1024 to two decimals, e.g. 1536 bytes gives "1.50kb".
			return String.format("%.2f", size / (double) 1024) + "kb";
		}
		// Reached only for a negative size.
		return "0kb";
	}
	
}
