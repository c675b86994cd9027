/*
 * Plain set of string fields describing one text message request, including the target mobile
 * numbers and the content.
 */
package com.jaldavo.express.bean;

public class SendMessage {
    public String sn;
    public String pwd;
    public String mobile;//手机号，支持群发
    public String content;//短信文本
    public String stime;
    public String rrid; //用户发件必填流水号
    public String msgfmt;
    public String ext;
}
