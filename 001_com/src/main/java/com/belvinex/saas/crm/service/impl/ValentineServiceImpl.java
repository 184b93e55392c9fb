/*
 * Records an action log from a JSON request, optionally rendering text onto a base image first.
 * addActionLog reads fields from actionData. When is_create is present, it downloads the named
 * image over SFTP, draws the text described by fontMap, writes a PNG with a random upper-case UUID
 * name into action_image_path and uploads it, keeping the returned URL. Otherwise it builds the
 * URL from configured prefixes plus image_name. Either way it saves and returns a WActionLog with
 * a new UUID id and the summary map as JSON.
 */
package com.belvinex.saas.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.WActionLog;
import com.belvinex.biz.crm.service.IWActionLogService;
import com.belvinex.biz.crm.util.JsonHelper;
import com.belvinex.saas.crm.common.util.WeixinUtils;
import com.belvinex.saas.crm.service.IValentineService;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ValentineServiceImpl implements IValentineService {

	private static final Logger log = LoggerFactory.getLogger(ValentineServiceImpl.class);
	
	@Resource
	private IWActionLogService actionLogService;

	@Override
	public WActionLog addActionLog(String actionData) {
		WActionLog actionLog = new WActionLog();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// Maps the snake_case request keys to the camelCase keys that createImage receives.
		Map<String, String> fontMap = new HashMap<String, String>();
		String imageName = JsonHelper.getValue("image_name",actionData);
		String fontStr = JsonHelper.getValue("fontStr", actionData);
		fontMap.put("fontStr", fontStr);
		fontMap.put("x", JsonHelper.getValue("x",actionData));
		fontMap.put("y", JsonHelper.getValue("y",actionData));
		fontMap.put("fontSize", JsonHelper.getValue("font_size",actionData));
		fontMap.put("fontfamily", JsonHelper.getValue("font_family",actionData));
		fontMap.put("fontColor", JsonHelper.getValue("font_color",actionData));
		fontMap.put("type", JsonHelper.getValue("type",actionData));
		
		// Only presence matters: any non-null value for is_create, even "false", selects image
		// creation.
		boolean isCreate = (JsonHelper.getValue("is_create",actionData) != null);
		dataMap.put("fontStr", fontStr);
		dataMap.put("image_name", imageName);
		dataMap.put("type", JsonHelper.getValue("type",actionData));
		dataMap.put("is_create", isCreate);
		
		String resourceUrl = "";
		if (isCreate) {
			// Rejects absolute paths, names containing a colon and ".." segments before the name
			// reaches the download; a null name passes this check.
			if (imageName != null && !isRelativeName(imageName)) {
				throw new IllegalArgumentException("invalid image_name");
			}
			ChannelSftp sftp = WeixinUtils.openServer();
			InputStream inputStream = WeixinUtils.download(sftp, imageName, PropertyConfigurer.getString("resource_image_path", ""));
			byte[] bates = WeixinUtils.createImage(fontMap, inputStream);
			String pathName = PropertyConfigurer.getString("action_image_path", "");
			try {
				// A random UUID file name keeps generated images from overwriting each other in
				// action_image_path.
				String createName = new StringBuilder(UUID.randomUUID().toString().toUpperCase()).append(".png").toString();
				File dir = new File(pathName);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(new StringBuilder(pathName).append(createName).toString());
				FileOutputStream outStream = new FileOutputStream(new StringBuilder(pathName).append(createName).toString());
				outStream.write(bates);
				outStream.close();
				// 上传
				resourceUrl = WeixinUtils.Uploand(sftp, file, createName);
				// image_url is set only when writing and uploading succeed. On any failure the
				// error is logged and the log is still saved without image_url.
				dataMap.put("image_url", resourceUrl);
			} catch (FileNotFoundException e) {
				log.error(e.getMessage(), e);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				// Both the channel and its session are closed.
				if (sftp != null) {
					sftp.disconnect();
					try {
						sftp.getSession().disconnect();
					} catch (JSchException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		} else {
			// The URL is html.resource.url, then html.image.resource.db.save.path, then imageName;
			// a null imageName appends "null".
			resourceUrl = new StringBuilder(PropertyConfigurer.getString("html.resource.url", "")).append(PropertyConfigurer.getString("html.image.resource.db.save.path", "")).append(imageName).toString();
			
			dataMap.put("image_url", resourceUrl);
		}
		actionLog.setActionLogId(UUID.randomUUID().toString());
		actionLog.setCreateTime(new Date());
		actionLog.setActionData(JsonHelper.toJSON(dataMap).toString());
		actionLogService.addEntity(actionLog);
		return 	actionLog;
	}

	/**
	 * Examples: "a/b.png" gives true; "../x.png", "/x", "\\x" and "c:x" give false.
	 */
	private static boolean isRelativeName(String name) {
		if (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0) {
			return false;
		}
		// Splits on both forward and back slashes, so a ".." segment is caught with either
		// separator.
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}
}
