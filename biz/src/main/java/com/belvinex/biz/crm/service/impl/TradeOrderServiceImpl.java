/*
 * Sells resource-customer records through orders paid by scanning an Alipay or WeChat Pay QR code,
 * and settles those orders from the two platforms' asynchronous notices. addTradeOrder reuses the
 * user's newest unpaid order for a customer or creates one, then requestQrCodes fetches any
 * missing codes and stores them; getTradeOrder does the same for unpaid orders. The notice
 * handlers check signature, app or merchant id, order and amount before markPaid moves the order
 * from UNPAID to PAID. totalFee is kept in fen and converted to yuan only for Alipay.
 */
package com.belvinex.biz.crm.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.TradeOrderVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CResourceCustomer;
import com.belvinex.biz.crm.pojo.CTradeOrder;
import com.belvinex.biz.crm.service.IResourceCustomerService;
import com.belvinex.biz.crm.service.ITradeOrderService;
import com.belvinex.biz.crm.util.CommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;
import org.springframework.util.StreamUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Service("tradeOrderService")
public class TradeOrderServiceImpl extends BaseServiceImpl<CTradeOrder> implements ITradeOrderService {

	private static final String UNPAID = "UNPAID";

	private static final String PAID = "PAID";

	private Logger log = LoggerFactory.getLogger(TradeOrderServiceImpl.class);

	@Resource
	private IResourceCustomerService resourceCustomerService;

	public TradeOrderServiceImpl() {
		super(CTradeOrder.class, "trade_order_id");
	}

	@Override
	public CTradeOrder getTradeOrder(String ip, CTradeOrder tradeOrder) throws ServiceException {
		// Only the id of the argument is used; the result is built from the stored order.
		CTradeOrder order = getEntityById(tradeOrder.getTradeOrderId());
		if (order == null) {
			throw new ServiceException("NULL_ORDER", "订单不存在");
		}
		TradeOrderVO orderVO = new TradeOrderVO();
		// A paid order gets customer details from getBuyInfo and has its QR codes blanked in the
		// returned copy; an unpaid order first gets its missing codes, then takes the customer
		// from getHideInfo.
		if (PAID.equals(order.getOrderStatus())) {
			BeanUtils.copyProperties(order, orderVO);
			orderVO.setAlipayQrCode(null);
			orderVO.setWeixinQrCode(null);
			orderVO.setResourceCustomer(resourceCustomerService.getBuyInfo(order.getResCustomerId()));
		} else {
			requestQrCodes(ip, order);
			// Copying after requestQrCodes puts any newly obtained codes into the returned object.
			BeanUtils.copyProperties(order, orderVO);
			orderVO.setResourceCustomer(resourceCustomerService.getHideInfo(order.getResCustomerId()));
		}
		return orderVO;
	}

	@Override
	public CTradeOrder addTradeOrder(String ip, BUser user, CTradeOrder tradeOrder) throws ServiceException {
		CResourceCustomer customer = resourceCustomerService.getEntityById(tradeOrder.getResCustomerId());
		if (customer == null) {
			throw new ServiceException("NULL_RESOURCE", "资源客户不存在");
		}
		// price is copied into totalFee, so it is in fen; a null or non-positive price blocks the
		// sale.
		if (customer.getPrice() == null || customer.getPrice() <= 0) {
			throw new ServiceException("NO_PRICE", "该资源客户暂不出售");
		}
		// Only the newest order for this user and customer is checked: if it is paid, the purchase
		// is refused; if it is unpaid, it is reused instead of inserting another.
		CTradeOrder order = findOne("SELECT * FROM c_trade_order WHERE user_id = ? AND res_customer_id = ? ORDER BY create_time DESC",
				user.getUserId(), customer.getResCustomerId());
		if (order != null && PAID.equals(order.getOrderStatus())) {
			throw new ServiceException("BOUGHT", "你已经购买过该资源客户");
		}
		if (order == null) {
			order = new CTradeOrder();
			order.setCompanyId(user.getCompanyId());
			order.setUserId(user.getUserId());
			order.setUserName(user.getName());
			order.setResCustomerId(customer.getResCustomerId());
			order.setResCustomerName(customer.getCustomerName());
			order.setTotalFee(customer.getPrice());
			order.setOrderStatus(UNPAID);
			order.setCreateTime(new Date());
			addEntity(order);
		}
		// This also runs for reused orders, so a code that failed earlier is requested again.
		requestQrCodes(ip, order);
		return order;
	}

	@Override
	public void alipayNotice(Map<String, String> params) throws ServiceException {
		String key = PropertyConfigurer.getString("alipay_key", "");
		// The received sign is lower-cased because alipaySign produces lower-case hex; the check
		// fails when no key is configured.
		if (StringUtils.isEmpty(key) || StringUtils.isEmpty(params.get("sign")) || !"MD5".equals(params.get("sign_type"))
				|| !sameSign(params.get("sign").toLowerCase(), alipaySign(params, key))) {
			throw new ServiceException("SIGN_ERROR", "支付宝通知验签失败");
		}
		// Even with a valid signature, the notice must carry this application's configured app_id.
		if (!PropertyConfigurer.getString("alipay_app_id", "").equals(params.get("app_id"))) {
			throw new ServiceException("APP_ERROR", "不是本应用的支付宝通知");
		}
		CTradeOrder order = getEntityById(params.get("out_trade_no"));
		if (order == null) {
			throw new ServiceException("NULL_ORDER", "支付宝通知的订单不存在：" + params.get("out_trade_no"));
		}
		// 等待付款、交易关闭等通知不改变订单
		if (!"TRADE_SUCCESS".equals(params.get("trade_status")) && !"TRADE_FINISHED".equals(params.get("trade_status"))) {
			return;
		}
		// For example, a total_amount of "12.50" becomes 1250 and must equal a totalFee of 1250.
		if (!sameAmount(params.get("total_amount"), order.getTotalFee())) {
			throw new ServiceException("AMOUNT_ERROR", "支付宝通知的金额与订单不符：" + order.getTradeOrderId());
		}
		markPaid(order, "ALIPAY", params.get("trade_no"));
	}

	@Override
	public String weixinNotice(Map<String, Object> notifyMap) {
		// Values become strings so that signing and comparisons treat every field as text; a null
		// notifyMap leaves params empty and fails the sign check.
		Map<String, String> params = new HashMap<String, String>();
		if (notifyMap != null) {
			for (Map.Entry<String, Object> entry : notifyMap.entrySet()) {
				params.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
			}
		}
		String key = PropertyConfigurer.getString("weixin_pay_key", "");
		// Unlike the Alipay path, every failure here is answered with a FAIL reply instead of an
		// exception, and the sign is compared as sent against upper-case hex.
		if (StringUtils.isEmpty(key) || StringUtils.isEmpty(params.get("sign")) || !sameSign(params.get("sign"), weixinSign(params, key))) {
			log.error("微信支付通知验签失败");
			return weixinReply("FAIL", "签名错误");
		}
		if (!PropertyConfigurer.getString("weixin_pay_appid", "").equals(params.get("appid"))
				|| !PropertyConfigurer.getString("weixin_pay_mch_id", "").equals(params.get("mch_id"))) {
			log.error("不是本商户的微信支付通知");
			return weixinReply("FAIL", "商户不符");
		}
		CTradeOrder order = getEntityById(params.get("out_trade_no"));
		if (order == null) {
			log.error("微信支付通知的订单不存在：" + params.get("out_trade_no"));
			return weixinReply("FAIL", "订单不存在");
		}
		// A notice that does not report SUCCESS in both return_code and result_code is still
		// acknowledged with SUCCESS, but the order is left unchanged.
		if ("SUCCESS".equals(params.get("return_code")) && "SUCCESS".equals(params.get("result_code"))) {
			// total_fee is in fen like totalFee, so a plain string comparison is enough: 1250
			// matches only "1250".
			if (!String.valueOf(order.getTotalFee()).equals(params.get("total_fee"))) {
				log.error("微信支付通知的金额与订单不符：" + order.getTradeOrderId());
				return weixinReply("FAIL", "金额不符");
			}
			markPaid(order, "WEIXIN", params.get("transaction_id"));
		}
		return weixinReply("SUCCESS", "OK");
	}

	/**
	 * 未支付的订单改为已支付（重复的通知不再修改）
	 */
	private void markPaid(CTradeOrder order, String payType, String tradeNo) {
		// The row count of the conditional UPDATE decides whether anything changed; the passed
		// order object itself is not modified.
		if (jdbcTemplate.update("UPDATE c_trade_order SET order_status = ?, pay_type = ?, trade_no = ?, pay_time = ? WHERE trade_order_id = ? AND order_status = ?",
				PAID, payType, tradeNo, new Date(), order.getTradeOrderId(), UNPAID) > 0) {
			log.info("订单已支付：" + order.getTradeOrderId() + " " + payType + " " + tradeNo);
		}
	}

	/**
	 * 未支付的订单缺少二维码内容时向支付平台获取（获取失败的下次查看订单时再取）
	 */
	private void requestQrCodes(String ip, CTradeOrder order) {
		boolean changed = false;
		if (StringUtils.isEmpty(order.getAlipayQrCode())) {
			order.setAlipayQrCode(alipayPrecreate(order));
			// changed stays false only when neither request produced a code, and then no UPDATE is
			// issued; otherwise both columns are written, including one that is still null.
			changed = order.getAlipayQrCode() != null;
		}
		if (StringUtils.isEmpty(order.getWeixinQrCode())) {
			order.setWeixinQrCode(weixinUnifiedOrder(ip, order));
			changed = changed || order.getWeixinQrCode() != null;
		}
		if (changed) {
			jdbcTemplate.update("UPDATE c_trade_order SET alipay_qr_code = ?, weixin_qr_code = ? WHERE trade_order_id = ?", order.getAlipayQrCode(),
					order.getWeixinQrCode(), order.getTradeOrderId());
		}
	}

	/**
	 * 支付宝当面付预下单（alipay.trade.precreate），返回二维码内容 qr_code，失败时为null
	 */
	private String alipayPrecreate(CTradeOrder order) {
		String url = PropertyConfigurer.getString("alipay_gateway_url", "https://openapi.alipay.com/gateway.do");
		try {
			JSONObject bizContent = new JSONObject();
			bizContent.put("out_trade_no", order.getTradeOrderId());
			// totalFee in fen becomes yuan with two decimals, for example 1250 gives "12.50".
			bizContent.put("total_amount", new BigDecimal(order.getTotalFee()).movePointLeft(2).toPlainString());
			bizContent.put("subject", "资源客户：" + order.getResCustomerName());
			// A TreeMap keeps the keys sorted, which fixes the order of the form fields.
			Map<String, String> params = new TreeMap<String, String>();
			params.put("app_id", PropertyConfigurer.getString("alipay_app_id", ""));
			params.put("method", "alipay.trade.precreate");
			params.put("format", "JSON");
			params.put("charset", "utf-8");
			params.put("sign_type", "MD5");
			params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			params.put("version", "1.0");
			params.put("notify_url", PropertyConfigurer.getString("server_address", "") + "/resource/tradeOrder/alipayNotice");
			params.put("biz_content", bizContent.toJSONString());
			// The signature is computed once every other field is in the map, and is then added to
			// it.
			params.put("sign", alipaySign(params, PropertyConfigurer.getString("alipay_key", "")));
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each value is URL-encoded for the form body, while the signature was computed
				// over the raw values.
				form.append(form.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			String answer = post(url, "application/x-www-form-urlencoded;charset=utf-8", form.toString());
			JSONObject response = JSON.parseObject(answer).getJSONObject("alipay_trade_precreate_response");
			// Only a response object with code "10000" and a non-empty qr_code counts as success;
			// anything else is logged with the raw answer.
			if (response != null && "10000".equals(response.getString("code")) && StringUtils.isNotEmpty(response.getString("qr_code"))) {
				return response.getString("qr_code");
			}
			log.error("支付宝预下单失败：" + answer);
		} catch (Exception e) {
			log.error("支付宝预下单失败：" + url + " " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 微信支付统一下单（trade_type=NATIVE），返回二维码内容 code_url，失败时为null
	 */
	private String weixinUnifiedOrder(String ip, CTradeOrder order) {
		String url = PropertyConfigurer.getString("weixin_pay_url", "https://api.mch.weixin.qq.com/pay/unifiedorder");
		try {
			Map<String, String> params = new TreeMap<String, String>();
			params.put("appid", PropertyConfigurer.getString("weixin_pay_appid", ""));
			params.put("mch_id", PropertyConfigurer.getString("weixin_pay_mch_id", ""));
			params.put("nonce_str", CommonUtil.createRandom(false, 32));
			// abbreviate cuts the body to at most 40 characters, ending it with "..." when it is
			// longer.
			params.put("body", StringUtils.abbreviate("资源客户-" + order.getResCustomerName(), 40));
			params.put("out_trade_no", order.getTradeOrderId());
			params.put("total_fee", String.valueOf(order.getTotalFee()));
			// A missing client ip is replaced by the loopback address.
			params.put("spbill_create_ip", StringUtils.isEmpty(ip) ? "127.0.0.1" : ip);
			params.put("notify_url", PropertyConfigurer.getString("server_address", "") + "/resource/tradeOrder/weixinNotice");
			params.put("trade_type", "NATIVE");
			params.put("product_id", order.getResCustomerId());
			params.put("sign", weixinSign(params, PropertyConfigurer.getString("weixin_pay_key", "")));
			StringBuilder xml = new StringBuilder("<xml>");
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Escaping &, < and > keeps names that contain them from breaking the XML; tag
				// names are written as they are.
				xml.append("<").append(entry.getKey()).append(">").append(escapeXml(entry.getValue())).append("</").append(entry.getKey()).append(">");
			}
			String answer = post(url, "text/xml;charset=utf-8", xml.append("</xml>").toString());
			Map<String, String> result = parseXml(answer);
			if ("SUCCESS".equals(result.get("return_code")) && "SUCCESS".equals(result.get("result_code")) && StringUtils.isNotEmpty(result.get("code_url"))) {
				return result.get("code_url");
			}
			log.error("微信支付统一下单失败：" + answer);
		} catch (Exception e) {
			log.error("微信支付统一下单失败：" + url + " " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 支付宝MD5签名：去掉sign、sign_type和空值，按参数名排序以 k=v&k=v 连接后拼上密钥，取MD5（小写）
	 */
	private static String alipaySign(Map<String, String> params, String key) {
		// sign_type is the extra excluded key, and signContent drops sign in every case.
		return DigestUtils.md5DigestAsHex((signContent(params, "sign_type") + key).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 微信支付签名：去掉sign和空值，按参数名排序以 k=v&k=v 连接后拼上 &key=密钥，取MD5（大写）
	 */
	private static String weixinSign(Map<String, String> params, String key) {
		// sign is passed as the excluded key here, so only sign is removed and any sign_type stays
		// in the signed content.
		return DigestUtils.md5DigestAsHex((signContent(params, "sign") + "&key=" + key).getBytes(StandardCharsets.UTF_8)).toUpperCase();
	}

	private static String signContent(Map<String, String> params, String excluded) {
		StringBuilder content = new StringBuilder();
		// Copying into a TreeMap sorts by key even when the caller passes a HashMap; for example
		// {b=2, a=1, c=""} gives "a=1&b=2".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if ("sign".equals(entry.getKey()) || excluded.equals(entry.getKey()) || StringUtils.isEmpty(entry.getValue())) {
				continue;
			}
			content.append(content.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return content.toString();
	}

	private static boolean sameSign(String given, String expected) {
		// MessageDigest.isEqual compares all bytes without exiting early at the first difference.
		return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 支付宝的金额（元）与订单金额（分）相同
	 */
	private static boolean sameAmount(String yuan, Integer fen) {
		try {
			// A yuan string that fails to parse, null included, gives false; compareTo ignores
			// scale, so both "12.5" and "12.50" equal 1250.
			return fen != null && new BigDecimal(yuan).movePointRight(2).compareTo(new BigDecimal(fen)) == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String weixinReply(String returnCode, String returnMsg) {
		return "<xml><return_code><![CDATA[" + returnCode + "]]></return_code><return_msg><![CDATA[" + returnMsg + "]]></return_msg></xml>";
	}

	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 微信支付返回的XML：根元素下各元素的文本（不解析DOCTYPE）
	 */
	private static Map<String, String> parseXml(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A reply containing a DOCTYPE makes parse throw, and weixinUnifiedOrder treats that as a
		// failed request.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		NodeList nodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes();
		Map<String, String> map = new HashMap<String, String>();
		// Only element children of the root are kept, keyed by tag name; when a name repeats, the
		// last value wins.
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				map.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
			}
		}
		return map;
	}

	/**
	 * POST请求，返回UTF-8文本
	 */
	private static String post(String url, String contentType, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Connecting waits at most 5 s and each read at most 10 s, so a slow platform fails
			// the request instead of blocking the caller.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws on an HTTP error status, and the callers log that as a
			// failure.
			try (InputStream in = conn.getInputStream()) {
				return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
