/*
 * Top level of the area picker tree: a province row that owns ChildEntity cities, each of which
 * owns district names.
 */
package com.syvaro.entity;

import java.util.ArrayList;

/**
 * 省: a province row of the area picker with its cities, and the colour and text size the row is
 * drawn in.
 */
public class ParentEntity {
	private String groupName;
	private int groupColor;
	private int textSize;
	private ArrayList<ChildEntity> childs;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupColor() {
		return groupColor;
	}

	public void setGroupColor(int groupColor) {
		this.groupColor = groupColor;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * Returns the stored list itself; it is null until setChilds is called.
	 */
	public ArrayList<ChildEntity> getChilds() {
		return childs;
	}

	public void setChilds(ArrayList<ChildEntity> childs) {
		this.childs = childs;
	}
}
