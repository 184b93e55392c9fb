/*
 * Sends a card image to an HTTP recognition service and turns the JSON it returns into CRM contact
 * and customer objects. cardRecognize uploads the file bytes as a POST body and returns the
 * response text, or null if any step throws. convertToCContacts and convertToCCustomer parse that
 * text and pick each field from a JSON array of entries through the private helpers. Each entry's
 * "item" is either a plain string or an object whose keyed field is read. The helpers differ in
 * how they merge several entries: one longest value with Chinese preferred, a comma-joined list
 * without repeats, or a list filtered by phone type.
 */
package com.belvinex.saas.crm.card;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CamCardAPI {
	
	private static Logger log = LoggerFactory.getLogger(CamCardAPI.class);
	
	/**
	 * Runs one recognition on a local file and prints the mapped contact and customer fields; the
	 * converters are called on the raw result as returned.
	 */
	public static void main(String[] args) {
		
		
		String jsonString = "";
		
		 jsonString = cardRecognize("E:\\713870009429320766.jpg");
		
		CContacts contact = convertToCContacts(jsonString);
		System.out.println("姓名:" + contact.getName());
		System.out.println("部门:" + contact.getDepartment());
		System.out.println("职位:" + contact.getPosition());
		System.out.println("手机:" + contact.getMobile());
		System.out.println("Phone:" + contact.getPhone());
		System.out.println("邮箱:" + contact.getEmail());
		System.out.println("qq:" + contact.getQq());
		System.out.println("微信:" + contact.getWechat());
		System.out.println("备注:" + contact.getRemark());
		CCustomer c = convertToCCustomer(jsonString);
		System.out.println("公司:" + c.getCustomerName());
		System.out.println("描述:" + c.getDescription());
		System.out.println("省份:" + c.getProvince());
		System.out.println("城市:" + c.getCity());
		System.out.println("地址:" + c.getAddress());
		System.out.println("网站:" + c.getWebsite());
		System.out.println("网站:" + c.getPhone());
	}
	
	/**
	 * Returns the whole response body decoded with the platform default charset, or null on any
	 * exception; user, password and endpoint are read from configuration, with built-in defaults
	 * when unset.
	 */
	public static String cardRecognize(String filePath) {
		String recognizeResult = null;
		HttpURLConnection con = null;
		try {
			log.info("filepath:" + filePath);
			File file = new File(filePath);
		    String user = PropertyConfigurer.getString("CardCamAPIUser", "cardapi-user@mail.example");
		    String pass = PropertyConfigurer.getString("CardCamAPIPass", "YOUR_API_PASSWORD");
			String apiUrl = PropertyConfigurer.getString("CardCamAPIURL", "https://bcr2.intsig.net/BCRService/BCR_VCF2");
			// The file length is sent as the size query parameter, so it should equal the number
			// of bytes streamed in the loop below.
			java.net.URL url = new URL(apiUrl + "?user=" + user + "&pass=" + pass + "&lang=15&json=1&size=" + file.length());
			con = (java.net.HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			// Connect timeout is one second and read timeout five seconds; exceeding either
			// throws, and the method then returns null.
			con.setConnectTimeout(1 * 1000);
			con.setReadTimeout(5 * 1000);
			java.io.OutputStream out = con.getOutputStream();
			java.io.FileInputStream inputStream = new java.io.FileInputStream(file);
			int len = 0;
			byte[] data = new byte[2048];
			int sum = 0;
			// Copies the file in 2048-byte chunks, and sum counts the bytes actually written; e.g.
			// a 5000-byte file takes reads of 2048, 2048 and 904.
			while ((len = inputStream.read(data)) != -1) {
			  out.write(data, 0, len);
			  sum += len;
			}
			log.info("upload size=" + sum + "/" + filePath);
			out.flush();
			inputStream.close();
			out.close();
			log.info("out.close():" + filePath);
			// getResponseCode completes the request, and the code is only logged; for a status of
			// 400 or above getInputStream throws an IOException, so the method returns null.
			int code = con.getResponseCode();
			log.info("code=" + code + "/" + filePath);
			java.io.InputStream inputStream2 = con.getInputStream();
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			// Reuses the same buffer and len variable to collect the full response in memory
			// before decoding it.
			while ((len = inputStream2.read(data)) != -1) {
			  bos.write(data, 0, len);   
			}
			recognizeResult = bos.toString();
			log.info("recognize result =" + filePath + "/" + recognizeResult);
			inputStream2.close();
			bos.close();
			code = con.getResponseCode();
			log.info("code=" + code + "/" + filePath);
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		} finally {
			// Disconnecting in finally releases the connection on success and failure alike.
			if (con != null) {
				con.disconnect();
			}
		}
		return recognizeResult;
	}
	
	/**
	 * Only text starting with '{' is parsed; anything else yields null. The argument must not be
	 * null, since startsWith is called on it directly.
	 */
	public static CContacts convertToCContacts(String jsonString) {
		if (jsonString.startsWith("{")) {
			JSONObject jsonObject = JSONObject.fromObject(jsonString);
			Map<String, Object> data = JSONObject.fromObject(jsonObject);
			
			CContacts contacts = new CContacts();
			
			//公司关联名称
			contacts.setCustomerName(getItemContact((JSONArray) data.get("organization"), "name"));
			
			// Company falls back to the organization unit when no name was found; those same unit
			// values also become the department below.
			if (StringUtils.isEmpty(contacts.getCustomerName())) {
				contacts.setCustomerName(getItemContact((JSONArray) data.get("organization"), "unit"));
			}
			
			//联系人姓名
			contacts.setName(getItem((JSONArray) data.get("formatted_name")));
			
			// Name is never left null: an empty string replaces a missing formatted_name.
			if (contacts.getName() == null) {
				contacts.setName("");
			}
			
			//所在部门
			contacts.setDepartment(getItemContact((JSONArray) data.get("organization"), "unit"));
			
			//职位
			contacts.setPosition(getItem((JSONArray) data.get("title")));
			
			// role is read only when no title entry produced a value.
			if (contacts.getPosition() == null) {
				contacts.setPosition(getItem((JSONArray) data.get("role")));
			}
			
			//手机
			contacts.setMobile(getItemPhone((JSONArray) data.get("telephone"), "number", "cellular"));
			
			//邮箱
			contacts.setEmail(getItem((JSONArray) data.get("email")));
			
			//电话
			contacts.setPhone(getItemPhone((JSONArray) data.get("telephone"), "number", "work"));
			
			//QQ
			String im = getItem((JSONArray) data.get("im"));
			// Strips the three-character QQ prefix, e.g. "QQ:12345" becomes "12345"; any other im
			// value, including null, is stored unchanged.
			if (im != null && im.startsWith("QQ:")) {
				contacts.setQq(im.substring(3, im.length()));
			}
			else {
				contacts.setQq(im);
			}
			
			//微信
			String sns = getItem((JSONArray) data.get("sns"));
			// WeChat is set only when the sns value starts with the four-character prefix that
			// substring(4) removes; otherwise the field stays unset.
			if (sns != null && sns.startsWith("微信号:")) {
				contacts.setWechat(sns.substring(4, sns.length()));
			}
			
			//备注
			contacts.setRemark(getItem((JSONArray) data.get("comment")));
			
			return contacts;
		}
		return null;
	} 
	
	/**
	 * Same guard as convertToCContacts; the company name here comes from getItem, which keeps one
	 * best value rather than the comma-joined list built for contacts.
	 */
	public static CCustomer convertToCCustomer(String jsonString) {
		if (jsonString.startsWith("{")) {
			JSONObject jsonObject = JSONObject.fromObject(jsonString);
			Map<String, Object> data = JSONObject.fromObject(jsonObject);
			
			CCustomer customer = new CCustomer();
			
			//公司名称
			customer.setCustomerName(getItem((JSONArray) data.get("organization"), "name"));
			
			if (StringUtils.isEmpty(customer.getCustomerName())) {
				customer.setCustomerName(getItem((JSONArray) data.get("organization"), "unit"));
			}
			
			//描述
			customer.setDescription(getItem((JSONArray) data.get("comment")));
			
			//地址
			getItemAddress(customer, data);
			
			//网站
			customer.setWebsite(getItem((JSONArray) data.get("url")));
			
			//电话
			customer.setPhone(getItemPhone((JSONArray) data.get("telephone"), "number", "work"));
			
			return customer;
		}
		return null;
	} 
	
	/**
	 * Walks every address entry, taking province from country, city from locality and street from
	 * street, and appends "province city street" per entry, separated by " ; ". Entries with only
	 * a province or only a city overwrite that field until an entry has both; that entry sets both
	 * flags and later entries cannot change province or city again. Example: entries {country A,
	 * locality B, street C} then {street D} give province A, city B and address "A B C ; D".
	 */
	private static void getItemAddress(CCustomer customer, Map<String, Object> data) {
		JSONArray array = (JSONArray) data.get("address");
		if (array != null && array.size() > 0) {
			int arraySize = array.size();
			boolean flagP = false;
			boolean flagC = false;
			for(int i=0; i<arraySize; i++) {
				String province = getItem(array, i, "country");
				String city = getItem(array, i, "locality");
				
				String address = getItem(array, i, "street");
				
				if (!StringUtils.isEmpty(province) && !StringUtils.isEmpty(city)) {
					customer.setProvince(province);
					customer.setCity(city);
					flagP=true;
					flagC=true;
				}
				else if (!StringUtils.isEmpty(province) && !flagC && !flagP) {
					customer.setProvince(province);
				}
				else if (!StringUtils.isEmpty(city) && !flagC && !flagP) {
					customer.setCity(city);
				}
				
				// City is prefixed first and province second, so the text reads province, city,
				// street.
				if (!StringUtils.isEmpty(city)) {
					address = city + " " + address;
				}
				if (!StringUtils.isEmpty(province)) {
					address = province + " " + address;
				}
				if (!StringUtils.isEmpty(address)) {
					if (StringUtils.isNotEmpty(customer.getAddress())) {
						customer.setAddress(customer.getAddress() + " ; " + address);
					}
					else {
						customer.setAddress(address);
					}
				}
			}
		}
		
		// The postal code is chosen over all entries by getItem's longest-value rule and appended
		// once, only when an address was built; the label is Chinese when the address contains
		// Chinese.
		String postal_code = getItem((JSONArray) data.get("address"), "postal_code");
		if(StringUtils.isNotEmpty(postal_code) && StringUtils.isNotEmpty(customer.getAddress())
				) {
			if(CommonUtil.isContainChinese(customer.getAddress())) {
				customer.setAddress(customer.getAddress()+" ; 邮编:"+postal_code);
			}else {
				customer.setAddress(customer.getAddress()+" ; postcode:"+postal_code);
			}
		}
		
	}
	
	/**
	 * Uses "item" as the key, which only matters for entries whose item is an object.
	 */
	private static String getItem(JSONArray array) {
		return getItem(array, "item");
	}
	
	/**
	 * Picks one value from all entries. A candidate is considered only if nothing is held yet or
	 * it is longer than the held result, and it then wins if it contains Chinese or the held
	 * result does not. Example: "示例公司" then "Example Company" keeps "示例公司", because the longer
	 * candidate has no Chinese while the held value does. Returns null for a null or empty array.
	 */
	private static String getItem(JSONArray array, String key) {
		String result = null;
		if (array != null && array.size() > 0) {
			int arraySize = array.size();
			for(int i=0; i<arraySize; i++) {
				JSONObject jsonObject = JSONObject.fromObject(array.get(i));
				Map<String, Object> data = JSONObject.fromObject(jsonObject);
				String value = null;
				if (data.get("item") instanceof String) {
					value = (String) data.get("item");
					if (result == null || value == null || result.length() < value.length()) {
						if(value !=null && CommonUtil.isContainChinese(value)) {
							result = value;
						}else if(result == null || !CommonUtil.isContainChinese(result)) {
							result = value;
						}
					}
				}
				else if (data.get("item") instanceof JSONObject) {
					Map<String, Object> data2 = JSONObject.fromObject(data.get("item"));
					value = (String) data2.get(key);
					if (value != null && (result == null || result.length() < value.length())) {
						if(value !=null && CommonUtil.isContainChinese(value)) {
							result = value;
						}else if(result == null || !CommonUtil.isContainChinese(result)) {
							result = value;
						}
					}
				}
			}
			return result;
		}
		else {
			return result;
		}
	}
	
	/**
	 * Reads the single entry at index with no merging; returns null when the index is out of
	 * range, the item has neither expected type, or the key is absent.
	 */
	private static String getItem(JSONArray array, int index, String key) {
		String result = null;
		if (array != null && array.size() > index) {
			JSONObject jsonObject = JSONObject.fromObject(array.get(index));
			Map<String, Object> data = JSONObject.fromObject(jsonObject);
			if (data.get("item") instanceof String) {
				result = (String) data.get("item");
			}
			else if (data.get("item") instanceof JSONObject) {
				Map<String, Object> data2 = JSONObject.fromObject(data.get("item"));
				result = (String) data2.get(key);
			}
		}
		return result;
	}
	
	/**
	 * Collects every non-empty value, from string items or the keyed field of object items, into a
	 * comma-separated list and skips values already in it; e.g. "Sales", "R&D", "Sales" give
	 * "Sales,R&D". Returns null when nothing qualifies.
	 */
	private static String getItemContact(JSONArray array, String key) {
		String result = null;
		if (array != null && array.size() > 0) {
			int arraySize = array.size();
			for (int i = 0; i < arraySize; i++) {
				JSONObject jsonObject = JSONObject.fromObject(array.get(i));
				Map<String, Object> data = JSONObject.fromObject(jsonObject);
				String value = null;
				if (data.get("item") instanceof String) {
					value = (String) data.get("item");
					if (!StringUtils.isEmpty(value)) {
						if(result != null && !Arrays.asList(result.split(",")).contains(value)) {
							result += ","+value;
						}else if(result == null) {
							result = value;
						}
					}
				} else if (data.get("item") instanceof JSONObject) {
					Map<String, Object> data2 = JSONObject.fromObject(data.get("item"));
					value = (String) data2.get(key);
					if (!StringUtils.isEmpty(value)) {
						if(result != null && !Arrays.asList(result.split(",")).contains(value)) {
							result += ","+value;
						}else if(result == null) {
							result = value;
						}
					}
				}
			}
			return result;
		}
		else {
			return result;
		}
	}
	
	/**
	 * Works like getItemContact for phones. Object entries count only when the first element of
	 * their type array equals the requested type, and a 'p' in the number becomes '-'. Example:
	 * {number "123p45", type ["work"]} gives "123-45" for "work" and nothing for "cellular".
	 * Plain-string entries are kept whatever the type.
	 */
	private static String getItemPhone(JSONArray array, String key, String type) {
		String result = null;
		if (array != null && array.size() > 0) {
			int arraySize = array.size();
			for (int i = 0; i < arraySize; i++) {
				JSONObject jsonObject = JSONObject.fromObject(array.get(i));
				Map<String, Object> data = JSONObject.fromObject(jsonObject);
				String value = null;
				if (data.get("item") instanceof String) {
					value = (String) data.get("item");
					if("number".equals(key) && value != null){
						value = value.replace("p", "-");
					}
					if (!StringUtils.isEmpty(value)) {
						if(result != null && !Arrays.asList(result.split(",")).contains(value)) {
							result += ","+value;
						}else if(result == null) {
							result = value;
						}
					}
				} else if (data.get("item") instanceof JSONObject) {
					Map<String, Object> data2 = JSONObject.fromObject(data.get("item"));
					value = (String) data2.get(key);
					// Object entries that carry no type array are skipped entirely.
					if(data2.get("type") instanceof JSONArray){
						JSONArray valueType = (JSONArray) data2.get("type");
						if("number".equals(key) && type.equals(valueType.get(0))&& value != null){
							value = value.replace("p", "-");
						}else{
							value = null;
						}
						if (!StringUtils.isEmpty(value)) {
							if(result != null && !Arrays.asList(result.split(",")).contains(value)) {
								result += ","+value;
							}else if(result == null) {
								result = value;
							}
						}
					}
				}
			}
			return result;
		}
		else {
			return result;
		}
	}
	
	
}
