/*
 * Registers the sendMailService bean; the class declares no members of its own.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.ISendMailService;

import org.springframework.stereotype.Service;

@Service("sendMailService")
public class SendMailServiceImpl implements ISendMailService {
}
