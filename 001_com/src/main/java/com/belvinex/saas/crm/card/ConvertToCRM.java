/*
 * Maps a recognition result that has a "reason" field and a "result" object of string arrays into
 * CRM contacts and customers, joining each array with commas. Both converters return null unless
 * reason is exactly "successed"; main runs the contact mapping on the built-in sample.
 */
package com.belvinex.saas.crm.card;

import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ConvertToCRM {

	/**
	 * Sample response used by main, showing the expected layout of the result arrays.
	 */
	private static String jsonString = "{\"reason\":\"successed\",\"result\":{\"rotatedAngle\":null,\"name\":[\"王小明\"],\"title\":[\"董事长\",\"President\"],\"tel\":[],\"mobile\":[\"01234567890123456\"],\"fax\":[],\"email\":[\"contact@company.example\"],\"comp\":[\"示例科技\",\"示例市示例电子科技有限公司\",\"EXAMPLECORP\"],\"dept\":[],\"degree\":[\"XiaomingWang工商管理博士DBA\"],\"addr\":[\"@示例市示例区示例路示例工业园1栋1楼1001\"],\"post\":[],\"mbox\":[],\"htel\":[],\"web\":[\"http://www.company.example\"],\"im\":[],\"numOther\":[\"v 0000 0000 0000\",\"7I 1-1 J\"]},\"error_code\":0}";

	public static void main(String[] args) {
		convertToCContacts(jsonString);
	}
	
	/**
	 * Name, title, email, mobile, company and numOther each become one field; e.g. title
	 * ["董事长","President"] becomes "董事长,President", and numOther fills the phone.
	 */
	public static  CContacts convertToCContacts(String jsonString){
		JSONObject jsonObject=JSONObject.fromObject(jsonString);
		@SuppressWarnings("unchecked")
		Map<String,Object> mapJson=JSONObject.fromObject(jsonObject);
		String reason=(String)mapJson.get("reason");
		if("successed".equals(reason)){
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map) mapJson.get("result");
			CContacts contacts=new CContacts();
			
			JSONArray  names=(JSONArray) data.get("name");
			contacts.setName(arryToString(names));
			
			JSONArray title=(JSONArray) data.get("title");
			contacts.setPosition(arryToString(title));
			
			JSONArray email=(JSONArray) data.get("email");
			contacts.setEmail(arryToString(email));
	
			JSONArray mobile=(JSONArray) data.get("mobile");
			contacts.setMobile(arryToString(mobile));
			
			JSONArray comp=(JSONArray) data.get("comp");
			contacts.setCustomerName(arryToString(comp));
			
			JSONArray numOther=(JSONArray) data.get("numOther");
			contacts.setPhone(arryToString(numOther));
			
			System.out.println(contacts.getCustomerName());
			
			return contacts;
		}
		return null;
		
	}
	
	
	/**
	 * The customer gets only company, address and website, with company read from the same comp
	 * array as in the contact mapping.
	 */
	public static  CCustomer convertToCCustomer(String jsonString){
		JSONObject jsonObject=JSONObject.fromObject(jsonString);
		@SuppressWarnings("unchecked")
		Map<String,Object> mapJson=JSONObject.fromObject(jsonObject);
		String reason=(String)mapJson.get("reason");
		if("successed".equals(reason)){
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map) mapJson.get("result");
			CCustomer customer=new CCustomer();
			
			JSONArray comp=(JSONArray) data.get("comp");
			customer.setCustomerName(arryToString(comp));
			
			JSONArray address=(JSONArray) data.get("addr");
			customer.setAddress(arryToString(address));
			
			JSONArray website = (JSONArray) data.get("web");
			customer.setWebsite(arryToString(website));
			
			System.out.println(customer.getCustomerName());
			
			return customer;
		}
		return null;
			
	}
	
	
	/**
	 * Joins the elements' toString values with commas and returns null for an empty array. The
	 * array must not be null, so every key the converters read has to be present in the result.
	 */
	private static String arryToString(JSONArray array)
	{
		String result=null;
		for(Object object:array){
			if(result != null){
				result+=","+object.toString();
				
			}else {
			result=object.toString();
			}
		}
		return result;
	}
	

}
