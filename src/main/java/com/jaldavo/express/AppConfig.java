/*
 * Process-wide mutable static settings shared by the app: screen size, login flag and session,
 * mobile number, a default latitude and longitude, a server clock offset, ring mode and a message
 * count.
 */
package com.jaldavo.express;

public class AppConfig {
    /**
     * 屏幕分辨率
     */
    public static int screenWidth;
    public static int screenHeight;


    public static boolean loggedIn = false;// 是否已经登录

    public static String sessionId = "";

    public static String mobileNo = "";
    public static Double latitude = 31.1806063083;
    public static Double longitude = 121.1852003612;
    public static long serverTimeOffset = 0;
    public static int ringMode = 0;
    public static int msgCount = 0;//消息数量
}
