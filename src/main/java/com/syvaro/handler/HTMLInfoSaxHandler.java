/*
 * Turns SAX events into HTMLInfo records. startElement decides whether a record starts and which
 * field is being read, characters collects that field's text, and endElement stores it. A record
 * is added to the list as soon as it starts, so one with no fields still appears.
 */
package com.syvaro.handler;

import com.syvaro.entity.HTMLInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 读取首页信息 info.xml: each record (an <HTMLInfo> element, or a field met again) becomes one
 * HTMLInfo in the caller's list, its fields from <HTMLAreaCode>, <HTMLVersion>, <HTMLUrl> and
 * <HTMLSize>. The handler can parse several documents into the same list.
 */
public class HTMLInfoSaxHandler extends DefaultHandler {

	private ArrayList<HTMLInfo> infoList;
	private HTMLInfo info;
	// 当前读取的字段
	private String field;
	private StringBuilder text = new StringBuilder();

	public HTMLInfoSaxHandler(ArrayList<HTMLInfo> infoList) {
		this.infoList = infoList;
	}

	@Override
	public void startDocument() {
		// Resetting here keeps a new document from filling the last record of the previous one.
		info = null;
		field = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// localName is empty when the parser is not namespace-aware, hence the qName fallback.
		String name = localName.length() > 0 ? localName : qName;
		field = null;
		if (name.equals("HTMLInfo")) {
			newInfo();
		} else if (name.equals("HTMLAreaCode") || name.equals("HTMLVersion")
				|| name.equals("HTMLUrl") || name.equals("HTMLSize")) {
			// A field already set on the current record starts a new one. Example: AreaCode A, Url
			// u, AreaCode B gives two records, A with u and B alone. An empty element counts as
			// set, since it stores "".
			if (info == null || value(name) != null) {
				newInfo();
			}
			field = name;
			text.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (field != null) {
			// Text can arrive in several chunks, so it is appended here and read only at the end
			// tag.
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (field == null) {
			return;
		}
		String value = text.toString().trim();
		if (field.equals("HTMLAreaCode")) {
			info.setHTMLAreaCode(value);
		} else if (field.equals("HTMLVersion")) {
			info.setHTMLVersion(value);
		} else if (field.equals("HTMLUrl")) {
			info.setHTMLUrl(value);
		} else {
			info.setHTMLSize(value);
		}
		field = null;
	}

	private void newInfo() {
		info = new HTMLInfo();
		infoList.add(info);
	}

	private String value(String name) {
		if (name.equals("HTMLAreaCode")) {
			return info.getHTMLAreaCode();
		} else if (name.equals("HTMLVersion")) {
			return info.getHTMLVersion();
		} else if (name.equals("HTMLUrl")) {
			return info.getHTMLUrl();
		}
		return info.getHTMLSize();
	}
}
