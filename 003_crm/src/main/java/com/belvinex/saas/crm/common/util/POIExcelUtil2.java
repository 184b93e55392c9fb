/*
 * Exports a list of objects as an xls workbook written into the response, with extra columns taken
 * from one map-valued property. The property columns come first, in fieldMap order, and the
 * map-key columns follow in insideFieldMap order; the one combined ordered map is handed to the
 * business-layer listToExcel.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.util.POIExcelUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Excel导出（POI，xls）：除对象的属性外，还有一个Map属性中的各项作为列
 */
public class POIExcelUtil2 {

	/**
	 * 对象列表导出为xls并写入response
	 * @param mapProp Map属性的名称
	 * @param fieldMap 属性名 -> 列标题（按列顺序）
	 * @param insideFieldMap Map中的键 -> 列标题（接在fieldMap的列之后）
	 */
	public static <T> void listWithMapToExcel(List<T> list, String mapProp, LinkedHashMap<String, String> fieldMap,
			LinkedHashMap<String, String> insideFieldMap, String sheetName, HttpServletResponse response) throws ServiceException {
		// Copying fieldMap keeps the caller's map unchanged and its insertion order, so these
		// columns stay ahead of the map-key columns.
		LinkedHashMap<String, String> allFieldMap = new LinkedHashMap<String, String>(fieldMap);
		for (Map.Entry<String, String> entry : insideFieldMap.entrySet()) {
			// Each map key becomes a bracketed field name, e.g. mapProp "weekMap" and key "week3"
			// give "weekMap[week3]"; a key that equals an existing entry would replace that
			// column's title.
			allFieldMap.put(mapProp + "[" + entry.getKey() + "]", entry.getValue());
		}
		POIExcelUtil.listToExcel(list, allFieldMap, sheetName, response);
	}
}
