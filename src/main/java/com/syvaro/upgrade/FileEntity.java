/*
 * Holds one entry of the upgrade list as three strings, filled through the setters and read
 * through the getters. No field is checked or defaulted, so a value that was never set stays null.
 */
package com.syvaro.upgrade;

/**
 * 升级列表中的一个文件: <File path=".." url=".." lastver=".." />
 */
public class FileEntity {

	private String name;
	private String url;
	private String lastver;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLastver() {
		return lastver;
	}

	public void setLastver(String lastver) {
		this.lastver = lastver;
	}
}
