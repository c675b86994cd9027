/*
 * Plain record for a notice: its content, who created it and when.
 */
package com.jaldavo.express.bean;

public class Notice {
	public int id;
	
	public String content;//'内容
	public String createUsername;//操作人
	public String createtime;//操作时间

	public String modTime;
}
