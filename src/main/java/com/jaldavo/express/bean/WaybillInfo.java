package com.jaldavo.express.bean;

import java.io.Serializable;

/**
 * Serializable waybill tracking record with a description, query time, status and number;
 * is_collect starts at 0 unless set.
 */
public class WaybillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String des;
    public String query_time;
    public String status;

    public String track_num; //运单号

    public int is_collect = 0;  // 0未收藏,1已收藏
}
