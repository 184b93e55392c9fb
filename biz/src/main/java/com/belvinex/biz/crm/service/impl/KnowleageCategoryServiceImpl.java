/*
 * Registers the knowledge category service bean; the class declares no members of its own.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.IKnowleageCategoryService;

import org.springframework.stereotype.Service;

@Service("knowleageCategoryService")
public class KnowleageCategoryServiceImpl implements IKnowleageCategoryService {
}
