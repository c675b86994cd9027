/*
 * Plain record for an app version: its number, description, path and an isUseful integer flag.
 */
package com.jaldavo.express.bean;

public class Version {
	public String versionNo;
	public String des;
	public String path;
	public int isUseful;
}
