package com.jaldavo.express.bean;

public class News {

	public String id;

	public String newsName; // 消息名称
	public String userId; // userid
	public String newsContent; // 消息内容
	public String businessNo; // 业务编号
	/**
	 * When unset, isRead and sysType default to 0, meaning unread and user-based.
	 */
	public int isRead; // 是否已读（0 未读，1已读）
	public String createTime;
	public String modTime;
	public int sysType; // 系统类型(0基于用户，1基于系统)

}
