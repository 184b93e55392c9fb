/*
 * Reads and saves a user's resource filter settings, one c_resource_set row per user, written by
 * an update-then-insert step.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.model.ResourceSetVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CResourceSet;
import com.belvinex.biz.crm.service.IResourceSetService;

import java.util.List;
import java.util.UUID;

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
		// When several rows exist, the first one returned is used; with none, a fresh unsaved
		// object carrying only the user id is returned, so callers never get null.
		if (!list.isEmpty()) {
			return list.get(0);
		}
		ResourceSetVO resourceSet = new ResourceSetVO();
		resourceSet.setUserId(user.getUserId());
		return resourceSet;
	}

	@Override
	public void updateResourceSet(BUser user, CResourceSet resourceSet) {
		if (jdbcTemplate.update("UPDATE c_resource_set SET industry_type = ?, province = ? WHERE user_id = ?", resourceSet.getIndustryType(),
				resourceSet.getProvince(), user.getUserId()) == 0) {
			// The insert runs only when the update matched no row; the id is a random UUID with
			// its dashes removed, giving 32 hex characters.
			jdbcTemplate.update("INSERT INTO c_resource_set (id, user_id, industry_type, province) VALUES (?, ?, ?, ?)",
					UUID.randomUUID().toString().replace("-", ""), user.getUserId(), resourceSet.getIndustryType(), resourceSet.getProvince());
		}
	}
}
