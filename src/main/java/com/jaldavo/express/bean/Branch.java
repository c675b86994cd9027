/*
 * Serializable description of a service outlet with its address, operating ranges, coordinates and
 * contact number.
 */
package com.jaldavo.express.bean;

import java.io.Serializable;

public class Branch implements Serializable {
    private static final long serialVersionUID = 1L;
    public String sessionId;

    public String id;

    public String companyId; // 所属公司
    public String pointName; // 网点名称
    public String pointAddress; // 网点地址


    /**
     * These nested objects sit beside the plain cityId, prefectureId and provinceId strings below;
     * nothing here keeps the two in step.
     */
    public City city; // 所属城市
    public Prefecture prefecture; // 所属区县
    public Province province; // 所属省

    public String telephoneNo; // 电话
    public String uhitchRange; // 小车经营范围
    public String catchRange; // 取车经营范围
    public String desp;

    public String lat;
    public String lon;

    public String createTime;
    public String modTime;

    public String cityId;
    public String prefectureId;
    public String provinceId;

    public String dis;
}
