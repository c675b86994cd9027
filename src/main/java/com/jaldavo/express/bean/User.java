/*
 * Serializable user record reused for several requests, holding login fields plus the old and new
 * password and mobile values used when changing them.
 */
package com.jaldavo.express.bean;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sessionId;
	
	public String mobileNo;
	public String userName;
	public String iconUrl;
	public String passWord;
	public String verifyCode;
	public String oldPassword; // 原登录密码	[]
	public String newPassword; // 新登录密码	[]
	public String oldMobileNo; // 原手机号	[]
	public String newMobileNo; // 新手机号	[]
	
}
