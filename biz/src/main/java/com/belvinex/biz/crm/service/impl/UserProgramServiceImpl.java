/*
 * Empty service bean registered as userProgramService, adding no behaviour of its own.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.IUserProgramService;

import org.springframework.stereotype.Service;

@Service("userProgramService")
public class UserProgramServiceImpl implements IUserProgramService {
}
