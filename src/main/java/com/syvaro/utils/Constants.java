/*
 * Builds the server addresses once, when the class loads. IP and PORT are split from the host:port
 * setting at its last colon, and the news URLs are built from them at the same moment. Assigning
 * IP or PORT later therefore does not change the news URLs, though it does change what onServer
 * returns.
 */
package com.syvaro.utils;

/**
 * 常量: the server's address and the pages loaded from it. The server is this machine
 * (127.0.0.1:8080) unless the system property "syvaro.server" (host:port) names another; it is
 * read once, when this class loads.
 */
public class Constants {

	/** The "syvaro.server" setting, null when it is not given. */
	private static final String SERVER = System.getProperty("syvaro.server");

	/** 服务器地址与端口 */
	public static String IP = SERVER == null ? "127.0.0.1" : SERVER.substring(0, SERVER.lastIndexOf(':'));
	public static String PORT = SERVER == null ? "8080" : SERVER.substring(SERVER.lastIndexOf(':') + 1);

	/** Cordova 首页, set by WelcomeActivity before the home page opens. */
	public static String LOAD_URL = "";

	/** 新闻列表与新闻详情页 */
	public static String NEWS_PAGE_URL = "http://" + IP + ":" + PORT + "/News/NewsList.html";
	public static String NEWS_PAGE_DETAIL_URL = "http://" + IP + ":" + PORT + "/News/NewsDetail.html";

	/**
	 * An address the code names in full: when "syvaro.server" is given, the same path on that
	 * server; otherwise the address as given.
	 */
	public static String onServer(String url) {
		if (SERVER == null) {
			return url;
		}
		return "http://" + IP + ":" + PORT + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}
}
