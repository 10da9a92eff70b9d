/*
 * Holds one city of the province, city and district picker: its name, drawing colour and text
 * size, and the district names under it.
 */
package com.syvaro.entity;

import java.util.ArrayList;

/**
 * 市: a city row of the area picker with its districts, and the colour and text size the row is
 * drawn in.
 */
public class ChildEntity {
	private String groupName;
	private int groupColor;
	private int textSize;
	private ArrayList<String> childNames;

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
	 * Returns the stored list itself, so callers that add or remove names change this entity; it
	 * is null until setChildNames runs.
	 */
	public ArrayList<String> getChildNames() {
		return childNames;
	}

	public void setChildNames(ArrayList<String> childNames) {
		this.childNames = childNames;
	}
}
