/*
 * Serializable result of a waybill lookup: whether anything was found, the collect and booking
 * states and a list of timed scan details.
 */
package com.jaldavo.express.bean;

import java.io.Serializable;
import java.util.List;

public class QueryBean implements Serializable {
    private static final long serialVersionUID = 2L;
    public int mailNoState; //0 没有查询到结果 1 已查询到结果
    public String mailNo;
    public String collectState ; // 收藏状态 1 收藏 0 未收藏
    public String bookState ;// 预约状态

    public String remark;
    public List<BillDetail> details;
    public class BillDetail implements Serializable {
        public String time;
        public String memo;
        public String scantype;
    }
}
