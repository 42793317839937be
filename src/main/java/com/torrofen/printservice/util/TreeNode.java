/*
 * Node of a driver-option tree: a name and an owning DriverInfo, with a children vector and
 * LIST_KIND only when built as a list, otherwise BASIC_KIND and null children.
 */
package com.torrofen.printservice.util;

import com.torrofen.printservice.DriverInfo;

import java.util.Vector;

public class TreeNode {
	
	public static int BASIC_KIND = 0;
	public static int LIST_KIND = 1;
	
	public int kind;
	public String name;
	public DriverInfo owner;
	public Vector<TreeNode> children;
	
	public TreeNode(String name, boolean list, DriverInfo owner) {
		this.owner = owner;
		this.name = name;
		this.kind = BASIC_KIND;
		if (list) {
			children = new Vector<TreeNode>();
			this.kind = LIST_KIND;
		} 
	}

}
