package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.model.ResourceSetVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IResourceSetService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("resourceSetService")
public class ResourceSetServiceImpl implements IResourceSetService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public ResourceSetVO getByUser(BUser user) {
		List<ResourceSetVO> list = jdbcTemplate.query("SELECT * FROM c_resource_set WHERE user_id = ?",
				new BeanPropertyRowMapper<ResourceSetVO>(ResourceSetVO.class), user.getUserId());
		if (!list.isEmpty()) {
			return list.get(0);
		}
		ResourceSetVO resourceSet = new ResourceSetVO();
		resourceSet.setUserId(user.getUserId());
		return resourceSet;
	}
}
