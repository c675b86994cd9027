/*
 * Serializable record of one waybill entry with its scan status and the collect and booking flags;
 * the fixed serialVersionUID keeps stored copies readable after compatible field changes.
 */
package com.jaldavo.express.bean;

import java.io.Serializable;

public class Bill implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sessionId;

	public String id;
	public String mailNo; // 运单号
	public String userId; // 用户id

	public String scantype; // 状态
	public String remark;
	public String modTime;
	public String createTime;
	public String memo;
	public String time;

	public String collectState; // 0 未收藏 1收藏
	public String orderId; // 订单id
	public String bookState; // 0 未预约 1 已预约

}
