/*
 * Describes one HTML resource for an area: its area code, version, URL and size, each held as a
 * String and set through setters after default construction.
 */
package com.syvaro.entity;

public class HTMLInfo {
	
	private String HTMLAreaCode;
	private String HTMLVersion;
	private String HTMLUrl;
	/**
	 * The size is text, so any numeric use needs parsing first.
	 */
	private String HTMLSize;
	
	public String getHTMLAreaCode() {
		return HTMLAreaCode;
	}
	public void setHTMLAreaCode(String hTMLAreaCode) {
		HTMLAreaCode = hTMLAreaCode;
	}
	public String getHTMLVersion() {
		return HTMLVersion;
	}
	public void setHTMLVersion(String hTMLVersion) {
		HTMLVersion = hTMLVersion;
	}
	public String getHTMLUrl() {
		return HTMLUrl;
	}
	public void setHTMLUrl(String hTMLUrl) {
		HTMLUrl = hTMLUrl;
	}
	public String getHTMLSize() {
		return HTMLSize;
	}
	public void setHTMLSize(String hTMLSize) {
		HTMLSize = hTMLSize;
	}
	
	

}
