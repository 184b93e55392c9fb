/*
 * Builds vCard 3.0 text from contact records. The list method joins one card per contact, with no
 * customer data, and encodes the whole as UTF-8. The single-contact method writes the name lines,
 * an optional ORG line, title, phones, email, the customer's phone, address and URL when a
 * customer is given, and a note. Private helpers skip blank values, split comma-separated numbers
 * and escape vCard special characters.
 */
package com.belvinex.saas.crm.card;

import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 联系人转为vCard 3.0名片（.vcf）
 */
public class VcfCardUtil {

	/**
	 * vCard lines are separated by CRLF, and every line written here ends with it.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * 多个联系人的vCard，UTF-8编码
	 */
	public static byte[] contactsToVcf(List<CContacts> list) {
		StringBuilder vcf = new StringBuilder();
		for (CContacts contacts : list) {
			// A null customer means the company name comes from the contact's own customerName,
			// and no company phone, address or URL is added.
			vcf.append(contactsToVcf(contacts, null));
		}
		return vcf.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 联系人的vCard；customer不为空时加上公司的名称、电话、地址和网址
	 */
	public static String contactsToVcf(CContacts contacts, CCustomer customer) {
		StringBuilder vcf = new StringBuilder();
		vcf.append("BEGIN:VCARD").append(CRLF);
		vcf.append("VERSION:3.0").append(CRLF);
		String name = StringUtils.defaultString(contacts.getName());
		// N takes five components. The whole name goes in the family-name slot and the rest stay
		// empty, so a contact named 张三 gives "N:张三;;;;".
		vcf.append("N:").append(escape(name)).append(";;;;").append(CRLF);
		vcf.append("FN:").append(escape(name)).append(CRLF);
		// When a customer is passed, its name wins over the contact's stored customerName.
		String company = customer != null ? customer.getCustomerName() : contacts.getCustomerName();
		if (StringUtils.isNotBlank(company) || StringUtils.isNotBlank(contacts.getDepartment())) {
			// The company may be blank while a department exists. For example, a null company with
			// department 销售部 gives "ORG:;销售部", because escape turns null into an empty string.
			vcf.append("ORG:").append(escape(company));
			if (StringUtils.isNotBlank(contacts.getDepartment())) {
				vcf.append(";").append(escape(contacts.getDepartment()));
			}
			vcf.append(CRLF);
		}
		line(vcf, "TITLE", contacts.getPosition());
		numbers(vcf, "TEL;TYPE=CELL", contacts.getMobile());
		numbers(vcf, "TEL;TYPE=WORK,VOICE", contacts.getPhone());
		line(vcf, "EMAIL;TYPE=INTERNET", contacts.getEmail());
		if (customer != null) {
			numbers(vcf, "TEL;TYPE=WORK,VOICE", customer.getPhone());
			if (StringUtils.isNotBlank(customer.getAddress()) || StringUtils.isNotBlank(customer.getCity())
					|| StringUtils.isNotBlank(customer.getProvince())) {
				// ADR has seven components: PO box and extended address are empty, then street,
				// city, province, an empty postal code, and area in the country slot. Null parts
				// become empty through escape.
				vcf.append("ADR;TYPE=WORK:;;").append(escape(customer.getAddress())).append(";").append(escape(customer.getCity())).append(";")
						.append(escape(customer.getProvince())).append(";;").append(escape(customer.getArea())).append(CRLF);
			}
			line(vcf, "URL", customer.getWebsite());
		}
		line(vcf, "NOTE", contacts.getRemark());
		vcf.append("END:VCARD").append(CRLF);
		return vcf.toString();
	}

	private static void line(StringBuilder vcf, String type, String value) {
		if (StringUtils.isNotBlank(value)) {
			// Only values written through this helper are trimmed, so a number like " 138 "
			// becomes "138".
			vcf.append(type).append(":").append(escape(value.trim())).append(CRLF);
		}
	}

	/**
	 * 逗号分隔的号码，每个一行
	 */
	private static void numbers(StringBuilder vcf, String type, String numbers) {
		// The commons-lang split drops empty tokens, so "a,,b" yields two TEL lines. A null list
		// yields none. Tokens made only of spaces are then skipped by line.
		for (String number : StringUtils.split(StringUtils.defaultString(numbers), ',')) {
			line(vcf, type, number);
		}
	}

	/**
	 * vCard文本的转义：反斜杠、逗号、分号和换行
	 */
	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		// Backslashes are doubled first so the escapes added later are not doubled again. CRLF is
		// handled before LF so one line break becomes a single \n. A lone CR is left as is.
		return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n");
	}
}
