/*
 * Registers the actionUserService bean, which adds no methods of its own.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.IWActionUserService;

import org.springframework.stereotype.Service;

@Service("actionUserService")
public class WActionUserServiceImpl implements IWActionUserService {
}
