/*
 * Stand-in for the AMap search SDK's Tip (the AMap SDK can't be had): one suggested place name.
 */
package com.amap.api.services.help;

/**
 * Name only; the SDK's Tip also gives district and area code.
 */
public class Tip {

	private String name;

	public Tip(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
