package com.jaldavo.express.bean;

public class Valuation {

	public String content; // 评价内容
	public String reply; // 回复
	/**
	 * star is a string and must be parsed before any comparison.
	 */
	public String star; // 星（0-5）

	public String courierName; // 配送员
	public String courierPhone; // 配送员电话

	public String createTime; // 评价时间
	public String modTime; // 修改时间

	public String orderId; // 评价的物流单

}
