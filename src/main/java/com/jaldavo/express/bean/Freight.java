package com.jaldavo.express.bean;

public class Freight {
	/**
	 * Prices are strings, so they must be parsed before any arithmetic.
	 */
	public String firstKgPrice; // 首公斤价格
	public String continuedKgPrice; // 续公斤价格
	public String speedDay; // 时效
	public String freightPrice; // 运费
}
