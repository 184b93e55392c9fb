/*
 * Spring MVC endpoints under /department for the current user's department tree and for adding,
 * deleting and renaming departments. Each call passes the current user to IDepartmentService,
 * which signals refusals through ServiceException codes. Every code branch returns the exception
 * message to the client, and the branches differ only in whether the stack trace is printed. For
 * the tree, the service returns a flat department list, and listToTree links it into nested
 * TreeNode objects and serializes them as a JSON array.
 */
package com.belvinex.saas.crm.web;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.Message;
import com.belvinex.biz.crm.model.TreeNode;
import com.belvinex.biz.crm.pojo.BDepartment;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IDepartmentService;
import com.belvinex.saas.crm.common.web.BaseController;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/department")
public class DepartmentController extends BaseController {
	
	@Resource
	private IDepartmentService departmentService;
	
	
	@RequestMapping("/getDeptTree")
	@ResponseBody
	public Message getDeptTree() {
		// A null department id is passed through to the service together with the user's company
		// id; what the service does with null decides which part of the tree is returned.
		String deptId = null;
		JSONArray treeJson = getDeptTreeByDeptId(deptId);
		
		return Message.success("success", treeJson); 
	}
	
	private JSONArray getDeptTreeByDeptId(String deptId) {
		BUser user = getCurrentUser();
		List<BDepartment> list = departmentService.getDeptTree(user.getCompanyId(), deptId);
		return listToTree(list);
	}
	
	
	@RequestMapping("/addDept")
	@ResponseBody
	public Message addDept(String parentId, String name) {
		BUser user = getCurrentUser();
		
		BDepartment dept = null;
		try {
			dept = departmentService.addDepartment(user, parentId, name);
			
		} catch (ServiceException e) {
			// Whatever the code, the client receives the service's message; the stack trace is
			// printed only for codes other than No_Right.
			if ("No_Right".equals(e.getCode())) {
				return Message.error(e.getMessage());
			} else {
				e.printStackTrace();
				return Message.error(e.getMessage());
			}
		}
		
	
		return Message.success("添加部门【" + name + "】成功", dept); 
	}
	
	@RequestMapping("/delDept")
	@ResponseBody
	public Message delDept(String id){
		BUser user = getCurrentUser();
		
		// Uses Spring's StringUtils, so both null and "" are refused before the service is called.
		if (StringUtils.isEmpty(id)) {
			return Message.error("参数错误"); 
		}
		
		try {
			departmentService.delDepartment(user, id);
			
		} catch (ServiceException e) {
			// The three known codes and any other code all return the exception message; only an
			// unknown code prints the stack trace.
			if ("Null_Department".equals(e.getCode())) {
				return Message.error(e.getMessage());
			} else if ("No_Right".equals(e.getCode())) {
				return Message.error(e.getMessage());
			} else if ("Del_Forbid".equals(e.getCode())) {
				return Message.error(e.getMessage());
			} else {
				e.printStackTrace();
				return Message.error(e.getMessage());
			}
		}
		
		
		return Message.success("删除部门成功"); 
	}
	
	@RequestMapping("/editDept")
	@ResponseBody
	public Message editDept(String id, String name){
		BUser user = getCurrentUser();

		if (StringUtils.isEmpty(id)) {
			return Message.error("参数错误"); 
		}
		
		try {
			BDepartment dept = departmentService.editDepartment(user, id, name);
			
		
			return Message.success("编辑部门成功", dept); 
			
		} catch (ServiceException e) {
			// Unlike the other handlers, the trace is printed for every code, before the code is
			// inspected.
			e.printStackTrace();
			if ("Null_Department".equals(e.getCode())) {
				return Message.error(e.getMessage());
			} else if ("No_Right".equals(e.getCode())) {
				return Message.error(e.getMessage());
			} else {
				return Message.error(e.getMessage()); 
			}
		}
		
		
	}
	
	
	/**
	 * Converts the flat list in two passes: first every department becomes a TreeNode, then nodes
	 * are linked, so a child may appear before its parent. Example: A (no parent), B (parent A)
	 * and C (parent X, not in the list) give two roots, A with child B, and C.
	 */
	private JSONArray listToTree(List<BDepartment> list){
		
		List<TreeNode>  treeList = new ArrayList<TreeNode>();
		
		for(BDepartment de : list) {
			String id = de.getDeptId(); 
			String name = de.getDeptName();
			String parentId = de.getParentDeptId();
			String parentName = de.getParentDeptName();
			TreeNode node = new TreeNode(id, name, parentId, parentName);
			treeList.add(node);
		}
		
		// attach each node to its parent; nodes without a parent in the list become roots
		List<TreeNode> nodeList = new ArrayList<TreeNode>();
		// The parent search scans the whole list for each node, so linking costs n² comparisons;
		// break attaches a child to the first node whose id matches, and children keep the list's
		// order.
		for(TreeNode child : treeList){
			boolean mark = false;
			for(TreeNode parent : treeList){
				if(child.getParentId()!=null && child.getParentId().equals(parent.getId())){
					mark = true;
					if(parent.getChildren() == null){
						parent.setChildren(new ArrayList<TreeNode>());
					}
					parent.getChildren().add(child);
					break;
				}
			}
			if(!mark){
				nodeList.add(child);
			}
		}
		return JSONArray.fromObject(nodeList);
	}
	

}
