/*
 * Checks that POIExcelUtil turns an in-memory xls sheet into beans by matching header titles to
 * property names. It also checks that a sheet is rejected when its header has a title the map
 * lacks. xls builds the workbook and fieldMap builds the title-to-property map, and both tests
 * share them.
 */
package com.belvinex.biz.crm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.appleframework.exception.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

/**
 * POIExcelUtil导入测试
 */
public class POIExcelUtilTest {

	/**
	 * This is the target bean. Its String and Integer properties show how numeric and text cells
	 * are converted.
	 */
	public static class Person {
		private String name;
		private String mobile;
		private Integer age;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getMobile() { return mobile; }
		public void setMobile(String mobile) { this.mobile = mobile; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
	}

	private static byte[] xls(String mobileTitle) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet("用户");
		Row header = sheet.createRow(0);
		header.createCell(0).setCellValue("姓名（必填）");
		// This is the only title that varies, so one workbook builder serves both the good and the
		// bad header case.
		header.createCell(1).setCellValue(mobileTitle);
		header.createCell(2).setCellValue("年龄");
		Row r1 = sheet.createRow(1);
		r1.createCell(0).setCellValue("张三");
		// The value is written as a number, and the test expects it back as the text 13800000000,
		// not in exponent form.
		r1.createCell(1).setCellValue(13800000000d);
		r1.createCell(2).setCellValue(30);
		Row r2 = sheet.createRow(2);
		r2.createCell(0).setCellValue("李四");
		// This row has a text cell for the mobile and no age cell at all, so its age is expected
		// to stay null.
		r2.createCell(1).setCellValue("13900000000");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		return out.toByteArray();
	}

	private static Map<String, String> fieldMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("姓名（必填）", "name");
		map.put("手机号", "mobile");
		map.put("年龄", "age");
		return map;
	}

	@Test
	public void testExcelToList() throws Exception {
		List<Person> list = POIExcelUtil.excelToList(new ByteArrayInputStream(xls("手机号")), 0, 1, Person.class, fieldMap());
		assertEquals(2, list.size());
		assertEquals("张三", list.get(0).getName());
		assertEquals("13800000000", list.get(0).getMobile());
		assertEquals(Integer.valueOf(30), list.get(0).getAge());
		assertEquals("李四", list.get(1).getName());
		assertEquals("13900000000", list.get(1).getMobile());
		assertNull(list.get(1).getAge());
	}

	@Test
	public void testWrongHeader() throws Exception {
		try {
			// "电话" has no entry in fieldMap, so the import must fail with code ERROR_FIELD.
			POIExcelUtil.excelToList(new ByteArrayInputStream(xls("电话")), 0, 1, Person.class, fieldMap());
			fail("expected ServiceException");
		} catch (ServiceException e) {
			assertEquals("ERROR_FIELD", e.getCode());
		}
	}
}
