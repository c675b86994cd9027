/*
 * Plain record for a picture entry with its image strings and creation time.
 */
package com.jaldavo.express.bean;

public class NewsPicture {

	public int id;

	public String img_url;
	public String img_src;
	public String createTime;
}
