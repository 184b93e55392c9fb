/*
 * Builds a tree from nodes whose id, name and parent are fixed when they are built; only the
 * children list can be replaced.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.List;

/**
 * 树的节点（部门树）
 */
public class TreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String parentId;

	private String parentName;

	/**
	 * This is null until setChildren runs, so code that walks the tree must handle null as well as
	 * an empty list.
	 */
	private List<TreeNode> children;

	/**
	 * The class has only this constructor, with no no-argument one.
	 */
	public TreeNode(String id, String name, String parentId, String parentName) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.parentName = parentName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}
}
