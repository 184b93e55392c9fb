/*
 * Handles resource orders: creating an order for a resource customer, showing a pay page with
 * Alipay and WeChat Pay QR codes, answering the two providers' asynchronous payment notices, and
 * reporting an order's status. ITradeOrderService does the order work. The controller supplies the
 * client IP, the current user or the notice data, and turns the results into views, JSON messages
 * or the plain replies the providers read. createQr writes QR images to disk and gives the page a
 * path under /images/.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.pojo.CTradeOrder;
import com.belvinex.biz.crm.service.ITradeOrderService;
import com.belvinex.biz.crm.util.BarcodeFactory;
import com.belvinex.saas.crm.common.util.WeixinPayUtil;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/resource/tradeOrder")
public class TradeOrderController extends BaseController {

	@Resource
	private ITradeOrderService tradeOrderService;

	/**
	 * 支付页面
	 * 
	 * @param model
	 * @return
	 */
	@RequestMapping("/pay")
	public String toOrderPage(Model model, CTradeOrder tradeOrder) {
		// A ServiceException from the lookup is logged and the pay page is still rendered, with
		// whatever attributes were added before it.
		try {
			if (StringUtils.isEmpty(tradeOrder.getTradeOrderId())) {
				log.error("订单编号为空，无法展示订单信息");
			}
			// 查看已经生成的订单
			tradeOrder = tradeOrderService.getTradeOrder(getIpAddr(getRequest()), tradeOrder);
			
			model.addAttribute("tradeOrder", tradeOrder);
			model.addAttribute("alipayQrCode", createQr(tradeOrder.getAlipayQrCode()));// 支付宝支付的二维码
			model.addAttribute("weixinQrCode", createQr(tradeOrder.getWeixinQrCode()));// 微信支付二维码
		} catch (ServiceException e) {
			log.error(e.getMessage(), e);
		}
		return "resource/pay";
	}
	
	/**
	 * 生成订单
	 * @param tradeOrder
	 * @return
	 */
	@ResponseBody
	@RequestMapping("/addTradeOrder")
	public Message addTradeOrder(CTradeOrder tradeOrder) {
		try {
			if (StringUtils.isEmpty(tradeOrder.getResCustomerId())) {
				return Message.error("订单的资源客户编号不能为空");
			}
			tradeOrder = tradeOrderService.addTradeOrder(getIpAddr(getRequest()), getCurrentUser(),tradeOrder);
			return Message.success("订单生成成功", tradeOrder);
		} catch (ServiceException se) {
			return Message.error(se.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error("系统异常");
		}
	}

	/**
	 * 支付宝交易异步通知
	 * 
	 * @return
	 */
	@RequestMapping("/alipayNotice")
	@ResponseBody
	public String alipayNotice() {
		try {
			tradeOrderService.alipayNotice(getParamMap());// 支付宝需要
			return "success";
		} catch (ServiceException se) {
			log.error(se.getMessage());
			return "fail";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return "fail";
		}
	}

	/**
	 * 微信支付后的异步通知
	 * 
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("/weixinNotice")
	@ResponseBody
	public void getWeixinNotice(HttpServletResponse response) throws Exception {
		// The notice arrives as XML in the request body; exceptions are not caught here and
		// propagate out of the handler.
		ServletInputStream inputStream = getRequest().getInputStream();
		Map<String, Object> notifyMap = WeixinPayUtil.parseXml(inputStream);
		log.info("微信支付-notifyMap-=" + notifyMap);
		// 需要构造 返回给微信都xml数据 如果不按照一定的格式构成 微信会认为支付不成功
		String completePayNotify = tradeOrderService.weixinNotice(notifyMap);
		log.info("返回给微信结果：" + completePayNotify);
		// 如果是空的那么支付失败
		if (StringUtils.isNotEmpty(completePayNotify)) {
			response.setContentType("text/xml");
			response.getWriter().print(completePayNotify);
		}
	}
	
	@RequestMapping("/getOrderStatus")
	@ResponseBody
	public Message getOrderStatus(CTradeOrder tradeOrder) {
		try {
			if (StringUtils.isEmpty(tradeOrder.getTradeOrderId())) {
				return Message.error("订单编号不能为空");
			}
			tradeOrder = tradeOrderService.getEntityById(tradeOrder.getTradeOrderId());
			return Message.success("获取订单状态成功", tradeOrder.getOrderStatus());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Message.error(e.getMessage(), e);
		}
	}

	/**
	 * Encodes the payment URL as a 300 by 300 image named with an upper-case random UUID. For
	 * example, with qr_image_path set to /data/qr, the file goes to /data/qr/NAME.jpg and the page
	 * gets /images/NAME.jpg. An empty URL or an encoding ServiceException yields an empty string.
	 * With the property unset, the file path starts with a bare slash.
	 */
	private String createQr(String qrUrl) {
		if (StringUtils.isEmpty(qrUrl)) {
			return "";
		}
		String imageName = new StringBuilder(UUID.randomUUID().toString().toUpperCase()).
				append(".jpg").toString();
		String qrImageUrl = new StringBuilder(String.valueOf(PropertyConfigurer.getString(
				"qr_image_path", ""))).append("/").append(imageName)
				.toString();
		try {
			BarcodeFactory.encode(qrUrl, 300, 300, qrImageUrl);
		} catch (ServiceException e) {
			log.info(e.getMessage());
			return "";
		}
		return new StringBuilder("/images/").append(imageName).toString();
	}

}
