/*
 * Base for the service classes, giving each instance one lazily created HttpClient and building
 * request URLs from the express.server system property.
 */
package com.jaldavo.express.api;

import com.jaldavo.express.network.HttpClient;

public class BaseService {

	
	private HttpClient client;

	/**
	 * 服务器链接
	 */
	public static String buildPathUrl(String path) {
		// Unlike buildUrl, inserts the slash between base and path itself.
		return System.getProperty("express.server", "http://mobile.express.example:8080/ExpressApp") + "/" + path;
	}
	

	public HttpClient getClient() {
		if (client == null) {
			client = new HttpClient();
		}
		return client;
	}

	/**
	 * 拼接服务器地址
	 */
	public String buildUrl(String path) {
		return System.getProperty("express.server", "http://mobile.express.example:8080/ExpressApp") + path;
	}

}
