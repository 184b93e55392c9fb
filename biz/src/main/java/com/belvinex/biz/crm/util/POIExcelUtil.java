/*
 * Reads spreadsheet rows into beans and writes beans out as an xls download. excelToList maps
 * header titles to property names through fieldMap. It then fills one bean per non-blank row with
 * Spring's BeanWrapper, which converts each text value to the property type. listToExcel works the
 * other way from a LinkedHashMap, so the map's order fixes the column order. Import reads every
 * cell as trimmed text through cellText; export writes every value as a text cell.
 */
package com.belvinex.biz.crm.util;

import com.appleframework.exception.ServiceException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.TypeMismatchException;

/**
 * Excel导入导出工具（POI），导入支持xls/xlsx，导出为xls
 */
public class POIExcelUtil {

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Excel转为对象列表
	 * 表头在第beginRowNum-1行，数据从第beginRowNum行开始（从0计），空行跳过；
	 * fieldMap：表头文字 -> 属性名。读取完毕后关闭输入流
	 */
	public static <T> List<T> excelToList(InputStream in, int sheetIndex, int beginRowNum, Class<T> entityClass,
			Map<String, String> fieldMap) throws ServiceException {
		// The header sits one row above the data, so beginRowNum 1 means the header is on row 0
		// and the data starts on row 1.
		if (beginRowNum < 1) {
			throw new IllegalArgumentException("beginRowNum must be >= 1");
		}
		Workbook workbook = null;
		try {
			try {
				workbook = WorkbookFactory.create(in);
			} catch (Exception e) {
				throw new ServiceException("ERROR_FILE", "文件读取失败");
			}
			Sheet sheet;
			try {
				sheet = workbook.getSheetAt(sheetIndex);
			} catch (IllegalArgumentException e) {
				throw new ServiceException("ERROR_FILE", "文件读取失败");
			}
			DataFormatter formatter = new DataFormatter();
			// Formula cells are then shown with the result saved in the file instead of being
			// worked out again.
			formatter.setUseCachedValuesForFormulaCells(true);
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

			// 表头：列号 -> 属性名
			Map<Integer, String> columnMap = new HashMap<Integer, String>();
			// A missing header row leaves no columns, which fails the check below unless fieldMap
			// is empty.
			Row headerRow = sheet.getRow(beginRowNum - 1);
			if (headerRow != null) {
				for (int i = 0; i < headerRow.getLastCellNum(); i++) {
					String title = cellText(headerRow.getCell(i), formatter, evaluator);
					if (title == null) {
						continue;
					}
					// Each non-blank header title must be a key of fieldMap; blank header cells
					// are skipped.
					String property = fieldMap.get(title);
					if (property == null) {
						throw new ServiceException("ERROR_FIELD", "导入文件与模板字段不一致");
					}
					columnMap.put(i, property);
				}
			}
			// Every target property must also have a column, so a file that lacks one column is
			// refused too.
			if (!columnMap.values().containsAll(fieldMap.values())) {
				throw new ServiceException("ERROR_FIELD", "导入文件与模板字段不一致");
			}

			List<T> list = new ArrayList<T>();
			for (int r = beginRowNum; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				Map<String, String> values = new HashMap<String, String>();
				for (Map.Entry<Integer, String> column : columnMap.entrySet()) {
					String text = cellText(row.getCell(column.getKey()), formatter, evaluator);
					if (text != null) {
						values.put(column.getValue(), text);
					}
				}
				// A row whose mapped cells are all blank is skipped, just like a missing row.
				if (values.isEmpty()) {
					continue;
				}
				T entity = BeanUtils.instantiateClass(entityClass);
				BeanWrapper wrapper = new BeanWrapperImpl(entity);
				for (Map.Entry<String, String> value : values.entrySet()) {
					try {
						wrapper.setPropertyValue(value.getKey(), value.getValue());
					} catch (TypeMismatchException e) {
						// r is 0-based, so r + 1 gives the row number as the spreadsheet shows it.
						throw new ServiceException("ERROR_DATA", "第" + (r + 1) + "行数据格式错误：" + value.getValue());
					}
				}
				list.add(entity);
			}
			if (list.isEmpty()) {
				throw new ServiceException("NO_DATA", "导入文件中没有数据");
			}
			return list;
		} finally {
			// Closing here covers every exit, including each ServiceException above.
			closeQuietly(workbook);
			closeQuietly(in);
		}
	}

	/**
	 * 对象列表导出为xls并写入response
	 * fieldMap：属性名 -> 列标题（按列顺序）
	 */
	public static <T> void listToExcel(List<T> list, LinkedHashMap<String, String> fieldMap, String sheetName,
			HttpServletResponse response) throws ServiceException {
		if (sheetName == null || sheetName.trim().length() == 0) {
			sheetName = "Sheet1";
		}
		HSSFWorkbook workbook = new HSSFWorkbook();
		try {
			// createSafeSheetName replaces characters Excel forbids and cuts the name to 31
			// characters.
			Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

			Row headerRow = sheet.createRow(0);
			int col = 0;
			for (String title : fieldMap.values()) {
				headerRow.createCell(col).setCellValue(title);
				// Width is counted in 1/256 of a character, so this is about 20 characters.
				sheet.setColumnWidth(col, 20 * 256);
				col++;
			}

			int rowNum = 1;
			if (list != null) {
				for (T item : list) {
					Row row = sheet.createRow(rowNum++);
					// A null item still takes a row, left empty, so row positions follow the list.
					if (item == null) {
						continue;
					}
					BeanWrapper wrapper = new BeanWrapperImpl(item);
					col = 0;
					for (String property : fieldMap.keySet()) {
						Object value = wrapper.getPropertyValue(property);
						Cell cell = row.createCell(col++);
						if (value == null) {
							continue;
						}
						if (value instanceof Date) {
							// Dates become yyyy-MM-dd HH:mm:ss text. All other values, numbers
							// included, are written as text by String.valueOf.
							cell.setCellValue(dateFormat.format((Date) value));
						} else {
							cell.setCellValue(String.valueOf(value));
						}
					}
				}
			}

			response.setContentType("application/vnd.ms-excel");
			response.setHeader("Content-Disposition",
					"attachment;filename=" + URLEncoder.encode(sheetName, "UTF-8") + ".xls");
			OutputStream out = response.getOutputStream();
			workbook.write(out);
			// The response stream is flushed but left open; the workbook is closed in finally.
			out.flush();
		} catch (IOException e) {
			throw new ServiceException("EXPORT_ERROR", "导出Excel失败");
		} finally {
			closeQuietly(workbook);
		}
	}

	/**
	 * 单元格按文本读取（数值不带“.0”，公式取计算结果），空白返回null
	 */
	private static String cellText(Cell cell, DataFormatter formatter, FormulaEvaluator evaluator) {
		if (cell == null) {
			return null;
		}
		String text;
		try {
			// Formatting follows the cell's display format, so a whole number in General format
			// reads 12, not 12.0.
			text = formatter.formatCellValue(cell, evaluator);
		} catch (RuntimeException e) {
			// 公式无法计算时取缓存结果
			text = formatter.formatCellValue(cell);
		}
		if (text == null) {
			return null;
		}
		text = text.trim();
		// Whitespace-only cells count as blank, which the header and row checks depend on.
		return text.length() == 0 ? null : text;
	}

	/**
	 * Swallows close failures so they can't replace the result or an earlier exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}
}
