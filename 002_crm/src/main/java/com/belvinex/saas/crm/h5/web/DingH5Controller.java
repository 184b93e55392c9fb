/*
 * DingTalk H5 login entry. /index builds the JSAPI signature from the jsTicket and agentId that
 * IDingService fetches for a corpId, plus a fresh nonce, a timestamp and the page URL, and puts
 * every input into the model for the index view. /user trades the corpId and auth code for a BUser
 * through IDingService, logs in with LoginHelper, and marks the session with isDing. Any missing
 * parameter or service failure redirects to /h5/login.
 */
package com.belvinex.saas.crm.h5.web;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IDingService;
import com.belvinex.biz.crm.util.dingtalk.DingTalkJsApiSingnature;
import com.belvinex.biz.crm.util.dingtalk.Utils;
import com.belvinex.saas.crm.common.web.BaseController;
import com.belvinex.saas.crm.common.web.LoginHelper;

import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/h5/ding")
public class DingH5Controller extends BaseController {
    /**
     * This static logger hides the log field inherited from BaseController inside this class.
     */
    private static Logger log = LoggerFactory.getLogger(DingH5Controller.class);

    @Resource
    private LoginHelper loginHelper;

    @Resource
    private IDingService dingService;

    @RequestMapping(value = "/index")
    public String toDingIndex(HttpServletRequest request, Model model, String corpId) {
        if (StringUtils.isEmpty(corpId)) {
            log.info("corpId为空");
            return "redirect:/h5/login";
        }
        try {
            log.info("corpId:" + corpId);
            String jsTicket = dingService.getJsTicket(corpId);
            String agentId = dingService.getAgenId(corpId);
            // The nonce is 6 characters long and the timestamp is in epoch milliseconds. Both are
            // put into the model unchanged, because the signature only checks out if the client
            // uses these same values.
            String nonceStr = Utils.getRandomStr(6);
            Long timeStamp = new Date().getTime();
            // The URL is rebuilt from the request URL with only corpId appended, so any other
            // query parameters are dropped. The model's url is exactly the string that was signed.
            String url = request.getRequestURL().toString() + "?corpId=" + corpId;
            String signature = DingTalkJsApiSingnature.getJsApiSingnature(url, nonceStr, timeStamp, jsTicket);
            model.addAttribute("corpId", corpId);
            model.addAttribute("agentId", agentId);
            model.addAttribute("nonceStr", nonceStr);
            model.addAttribute("timeStamp", timeStamp);
            model.addAttribute("url", url);
            model.addAttribute("signature", signature);

            log.info("agentId:" + agentId);
            log.info("nonceStr:" + nonceStr);
            log.info("timeStamp:" + timeStamp);
            log.info("url:" + url);
            log.info("signature:" + signature);

            return "h5/ding/index";

        } catch (ServiceException se) {
            log.info("钉钉登录失败，corpId:" + corpId);
            log.info(se.getMessage());
            return "redirect:/h5/login";
        } catch (Exception e) {
            log.info("钉钉登录失败，corpId:" + corpId);
            log.error(e.getMessage());
            return "redirect:/h5/login";
        }
    }

    @RequestMapping(value = "/user")
    public String getUser(HttpSession session, HttpServletResponse response, Model model, String corpId, String code) {
        if (StringUtils.isEmpty(corpId)) {
            log.info("corpId为空");
            return "redirect:/h5/login";
        }
        if (StringUtils.isEmpty(code)) {
            log.info("code为空");
            return "redirect:/h5/login";
        }
        log.info("corpId:" + corpId);
        try {
            BUser user = dingService.initUser(corpId, code);
            // The login happens first and the isDing flag is set afterwards on the same session.
            // Only a ServiceException is caught and redirected; other exceptions propagate.
            loginHelper.login(session, response, user);
            session.setAttribute("isDing", true);

            return "redirect:/h5/home/index";

        } catch (ServiceException e) {
            log.error(e.getMessage());
            return "redirect:/h5/login";
        }
    }
}
