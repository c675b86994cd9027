/*
 * Serializable complaint or suggestion record holding the advice, its type, a business number and
 * the reply.
 */
package com.jaldavo.express.bean;

import java.io.Serializable;

public class FeedBack implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sessionId;

	public String id;
	public String reply;
	public String praise;
	public String businessNo; // 业务编号
	public String adviceType; // 投诉意见标题
	public String advice; // 投诉意见
	public String createTime;
	public String modTime;

}
