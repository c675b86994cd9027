package com.jaldavo.express.bean;

import java.io.Serializable;

/**
 * Generic server response envelope with a status code, session id, message and a payload of type
 * T.
 */
public class ResultBean<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public int rc; // 状态码 0 正常 1 sessionId失效 -1服务器返回结果为空
	public String sessionId;
	public String msg;
	public T data;
}
