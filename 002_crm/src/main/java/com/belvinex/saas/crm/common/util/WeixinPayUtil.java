/*
 * Reads the body of a payment notification into a map from each direct child element of the root
 * to that element's text.
 */
package com.belvinex.saas.crm.common.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信支付的XML消息
 */
public class WeixinPayUtil {

	private static final Logger log = LoggerFactory.getLogger(WeixinPayUtil.class);

	/**
	 * 解析微信支付通知的XML：根元素 xml 下各元素的名称和文本；不解析DOCTYPE，不是XML时返回空Map
	 */
	public static Map<String, Object> parseXml(InputStream inputStream) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Forbidding DOCTYPE makes any document that declares one fail to parse; the failure
			// is logged and an empty map is returned.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			NodeList nodes = factory.newDocumentBuilder().parse(inputStream).getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only element children are kept, so whitespace between elements is skipped;
				// getTextContent flattens nested content, and a repeated name keeps its last
				// value.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					map.put(node.getNodeName(), node.getTextContent());
				}
			}
		} catch (Exception e) {
			log.error("微信支付通知不是有效的XML：" + e.getMessage());
		}
		return map;
	}
}
