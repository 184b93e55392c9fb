/*
 * Generic persistence for WImage records via BaseServiceImpl, keyed by the id column.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WImage;
import com.belvinex.biz.crm.service.IWimageService;

import org.springframework.stereotype.Service;

@Service("wimageService")
public class WimageServiceImpl extends BaseServiceImpl<WImage> implements IWimageService {

	public WimageServiceImpl() {
		super(WImage.class, "id");
	}
}
