/*
 * Holds one WeChat push message parsed from XML and, once a handler has set reply fields, renders
 * the passive reply XML. The constructor reads known elements into fields, toMsgModel exposes them
 * as a map, and toString writes a news reply from articles or a text reply from content. toString
 * uses toUser and fromUser exactly as currently set, so the reply's addressing depends on the
 * caller's setters. The response flag, func flag and handling start time are state set by callers
 * and never read from the XML.
 */
package com.belvinex.saas.crm.common.weixin;

import com.belvinex.biz.crm.model.weixin.Item;
import com.belvinex.biz.crm.model.weixin.MsgType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 微信服务器推送的消息（XML），处理后交换收发人作为被动回复，toString 为回复的XML
 */
public class WeixinRequestMsg {

	private String toUser;

	private String fromUser;

	private String createTime;

	private String msgType;

	private String content;

	private String msgId;

	private String event;

	private String eventKey;

	private String picUrl;

	private String mediaId;

	private String recognition;

	private String funcFlag;

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean response;

	/**
	 * Set and read only by callers.
	 */
	private long sysHandleStartTime;

	/**
	 * Callers add items through getArticles. They are rendered only when msgType is the news type.
	 */
	private List<Item> articles = new ArrayList<Item>();

	public WeixinRequestMsg(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With DOCTYPE forbidden, any input carrying a DTD makes parse throw, so no entity
		// declarations are processed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Malformed XML throws here, so no half-built message is returned.
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		toUser = text(root, "ToUserName");
		fromUser = text(root, "FromUserName");
		createTime = text(root, "CreateTime");
		msgType = text(root, "MsgType");
		content = text(root, "Content");
		msgId = text(root, "MsgId");
		event = text(root, "Event");
		eventKey = text(root, "EventKey");
		picUrl = text(root, "PicUrl");
		mediaId = text(root, "MediaId");
		recognition = text(root, "Recognition");
	}

	/**
	 * getElementsByTagName searches all descendants and the first match wins. A missing element
	 * gives null and an empty element gives "".
	 */
	private static String text(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/**
	 * 消息的字段，用于保存关注者的行为日志
	 */
	public Map<String, String> toMsgModel() {
		Map<String, String> model = new HashMap<String, String>();
		model.put("ToUserName", toUser);
		model.put("FromUserName", fromUser);
		model.put("CreateTime", createTime);
		model.put("MsgType", msgType);
		model.put("Content", content);
		model.put("MsgId", msgId);
		model.put("Event", event);
		model.put("EventKey", eventKey);
		model.put("PicUrl", picUrl);
		model.put("MediaId", mediaId);
		model.put("Recognition", recognition);
		return model;
	}

	/**
	 * 被动回复的XML：文本或图文
	 */
	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<xml>");
		xml.append("<ToUserName>").append(cdata(toUser)).append("</ToUserName>");
		xml.append("<FromUserName>").append(cdata(fromUser)).append("</FromUserName>");
		// CreateTime is the current time in seconds, not the createTime that was received.
		xml.append("<CreateTime>").append(System.currentTimeMillis() / 1000).append("</CreateTime>");
		xml.append("<MsgType>").append(cdata(msgType)).append("</MsgType>");
		// Any other type, including null, falls through to a Content element.
		if (MsgType.NEWS.getName().equals(msgType)) {
			// ArticleCount always equals the list size, so an empty list gives a count of 0 and an
			// empty Articles element.
			xml.append("<ArticleCount>").append(articles.size()).append("</ArticleCount><Articles>");
			for (Item item : articles) {
				xml.append("<item><Title>").append(cdata(item.getTitle())).append("</Title>");
				xml.append("<Description>").append(cdata(item.getDescription())).append("</Description>");
				xml.append("<PicUrl>").append(cdata(item.getPicUrl())).append("</PicUrl>");
				xml.append("<Url>").append(cdata(item.getUrl())).append("</Url></item>");
			}
			xml.append("</Articles>");
		} else {
			xml.append("<Content>").append(cdata(content)).append("</Content>");
		}
		if (funcFlag != null) {
			// FuncFlag is written without CDATA and only when it has been set.
			xml.append("<FuncFlag>").append(funcFlag).append("</FuncFlag>");
		}
		return xml.append("</xml>").toString();
	}

	private static String cdata(String value) {
		// A "]]>" in the text is split across two sections, so "a]]>b" becomes
		// "<![CDATA[a]]]]><![CDATA[>b]]>", which reads back as "a]]>b". Null gives an empty
		// section.
		return "<![CDATA[" + (value == null ? "" : value.replace("]]>", "]]]]><![CDATA[>")) + "]]>";
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEvent() {
		return event;
	}

	public String getEventKey() {
		return eventKey;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getRecognition() {
		return recognition;
	}

	public List<Item> getArticles() {
		return articles;
	}

	public void setFuncFlag(String funcFlag) {
		this.funcFlag = funcFlag;
	}

	public boolean isResponse() {
		return response;
	}

	public void setResponse(boolean response) {
		this.response = response;
	}

	public long getSysHandleStartTime() {
		return sysHandleStartTime;
	}

	public void setSysHandleStartTime(long sysHandleStartTime) {
		this.sysHandleStartTime = sysHandleStartTime;
	}
}
