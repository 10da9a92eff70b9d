/*
 * Plain city record with its own code, its province code and its area code; the city adapter shows
 * name as the row title and sortLetters in the catalog header.
 */
package com.syvaro.entity;

/**
 * 城市实体类, read from the city_json string resource. sortLetters is the first letter of the
 * name's pinyin, set when the list is built.
 */
public class CityEntity {
	private String name;
	private String code;
	private String proviceCode;
	private String areaCode;
	/**
	 * Group key: rows that share it belong under the same catalog header.
	 */
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getProviceCode() {
		return proviceCode;
	}

	public void setProviceCode(String proviceCode) {
		this.proviceCode = proviceCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
