/*
 * Response envelope whose msg field holds a nested result with a success flag, logistics ids and a
 * reason.
 */
package com.jaldavo.express.bean;

public class OrderResultBean {
    public Object data;
    public int rc;
    public String sessionId;
    public OrderBean msg;
    public class OrderBean{
        public String success;
        public String txlogisticid;
        public String mailno;
        public String reason;
    }
}
