/*
 * Recognizes business-card images stored on a remote server and returns the extracted contact and
 * company fields. getInfo opens one SFTP channel and treats each value of the input JSON as an
 * image URL. For each URL, getCardData maps it to a remote directory, and getFilePath downloads
 * the file into the local card_path. CamCardAPI then recognizes the local copy, and
 * getCardData(String) flattens the result into named fields. The channel is shared by all entries
 * and closed in finally. A failure of the whole call returns null, while a per-card failure yields
 * a null value under that card's key.
 */
package com.belvinex.saas.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.util.JsonHelper;
import com.belvinex.biz.crm.util.SFTPFileTool;
import com.belvinex.saas.crm.card.CamCardAPI;
import com.belvinex.saas.crm.common.util.FileUtil;
import com.belvinex.saas.crm.service.ICardRecognizeService;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CardRecognizeServiceImpl implements ICardRecognizeService {

	private static final Logger log = LoggerFactory
			.getLogger(CardRecognizeServiceImpl.class);
	
	@Override
	public Map<String, Object> getInfo(JSONObject cardJson) {
		// Result keys mirror the input keys; each value is the JSON of the fields for that card,
		// or null.
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		ChannelSftp sftp = null;
		try {
			//名片识别时下载远程服务器图片
			sftp = getSFTP();
			Map<String, Object> map = JsonHelper.toMap(cardJson);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// A null value in the input throws here and makes the whole result null.
				Object fileData = getCardData(sftp, entry.getValue().toString());
				jsonMap.put(entry.getKey(), fileData);
			}
	    	return jsonMap;
		} catch (ServiceException e) {
			log.error(e.getMessage(),e);
			return null;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return null;
		} finally {
			if (sftp != null) {
				sftp.disconnect();
			}
		}
	}
	
	public Object getCardData(ChannelSftp sftp, String cardUrl) {
		// Example with childPath "res/" and cardUrl "srv/res/card/a.jpg": startIndex is 8 and
		// endIndex is 12, so subcatalog is "card" and fileName is "a.jpg". For "srv/res/a.jpg",
		// startIndex 8 is not below endIndex 7, so subcatalog stays "".
		String childPath = PropertyConfigurer.getString("indan.resource.relative.path");
		int startIndex = cardUrl.lastIndexOf(childPath) + childPath.length();
		int endIndex = cardUrl.lastIndexOf("/");
		String subcatalog = "";
		if(startIndex < endIndex){
			subcatalog = cardUrl.substring(startIndex, endIndex);
		}
		String sourcePath = new StringBuilder(PropertyConfigurer.getString("indan.resource.path","")).append(subcatalog).toString();
		String fileName = cardUrl.substring(cardUrl.lastIndexOf("/") + 1);
		String cardPath;
		try {
			cardPath = getFilePath(sftp, fileName, sourcePath);
			log.info(new StringBuilder().append("名片路径：").append(cardPath).toString());
			String jsonString = CamCardAPI.cardRecognize(cardPath);
			// Encodes with the platform default charset and decodes as UTF-8, which leaves the
			// text unchanged when that default is UTF-8.
			String json = new String(jsonString.getBytes(),"utf-8");
			log.info(new StringBuilder().append("json=").append(json).toString());
	    	Map<String, String> cardData = getCardData(json);
	    	// An empty map means neither a contact nor a customer was parsed, so this card yields
	    	// null.
	    	if (cardData.isEmpty()) {
				return null;
			}
			log.info(new StringBuilder().append("cardData:").append(cardData).toString());
			return JsonHelper.toJSON(cardData);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(),e);
			return null;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return null;
		}
	}

	/**
	 * Settings come from the ingdan.resource keys. A missing port leaves "", which Integer.valueOf
	 * rejects with NumberFormatException, so getInfo returns null.
	 */
	public ChannelSftp getSFTP() throws ServiceException {
		String server = PropertyConfigurer.getString("ingdan.resource.server","");
		int port = Integer.valueOf(PropertyConfigurer.getString("ingdan.resource.port",""));
		String username = PropertyConfigurer.getString("ingdan.resource.username","");
		String pwd = PropertyConfigurer.getString("ingdan.resource.userpwd","");
		return SFTPFileTool.connect(server, port, username, pwd);
	}

	/**
	 * Changes to catalogPath, fetches fileName relative to it and saves it under card_path. The
	 * returned path is plain concatenation, so card_path must end with a separator. Any error logs
	 * and returns null.
	 */
	public String getFilePath(ChannelSftp sftp,String fileName,String catalogPath){
		String filePath = null;
		String path = PropertyConfigurer.getString("card_path","");
		try {
			log.info(new StringBuilder().append("cd ").append(catalogPath).toString());
			sftp.cd(catalogPath);
			log.info(new StringBuilder().append("fileName：").append(fileName).toString());
			InputStream inputStream = sftp.get(fileName);
			FileUtil.saveFile(path, fileName, inputStream);
			filePath = new StringBuilder(path).append(fileName).toString();
		} catch (SftpException e) {
			log.error(e.getMessage(),e);
		} catch (AppleException e) {
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return filePath;
	}
	
	/**
	 * Contact and customer are parsed independently, and null field values are still stored. The
	 * map is therefore non-empty whenever either object parsed.
	 */
	public Map<String, String> getCardData(String json) {
		Map<String, String> data = new HashMap<String, String>();
		CContacts contact = CamCardAPI.convertToCContacts(json);
		if (contact != null) {
			data.put("name", contact.getName());
			data.put("department", contact.getDepartment());
			data.put("position", contact.getPosition());
			data.put("mobile_phone", contact.getMobile());
			data.put("phone", contact.getPhone());
			data.put("email", contact.getEmail());
			data.put("qq", contact.getQq());
			data.put("wechat", contact.getWechat());
			data.put("remark", contact.getRemark());
		}
		CCustomer customer = CamCardAPI.convertToCCustomer(json);
		if (customer != null) {
			data.put("company_name", customer.getCustomerName());
			data.put("description", customer.getDescription());
			data.put("province", customer.getProvince());
			data.put("city", customer.getCity());
			data.put("address", customer.getAddress());
			data.put("website", customer.getWebsite());
			data.put("company_phone", customer.getPhone());
		}
		return data;
	}
}
