/*
 * Holds per-customer constants: firmware download base URLs, the customer id and a flag for
 * segmented event lists. getFwServerUrl maps the customer id to one of the URLs.
 */
package com.fenbevel.ceres.whs;

/**
 * 专案预订制定
 * 当有多个版本给不同的客户使用，只需要在这里做区分即可
 * 升级固件由于不同的地方需要不同的 URL 路径，所以由下面的函数来指定
 *
 * 例子
 * 1）判断升级固件路径配合 getFwServerUrl()
 * 2）判断使用过度画面的配合 SEGMENT_EVENT_LIST（下面定义）
 *
 */
public class ProjectDefineValue {

    /**
     * Each URL reads the whs.fw.server system property once, when the class loads, and falls back
     * to the built-in host if it is unset; it then appends its own download path.
     */
    public static final String FW_SERVER_URL = System.getProperty("whs.fw.server", "http://203.0.113.10") + "/download/";
    public static final String FW_SERVER_URL_SOLLERA = System.getProperty("whs.fw.server", "http://203.0.113.10") + "/download/sollera/";
    public static final String FW_SERVER_URL_ABUS = System.getProperty("whs.fw.server", "http://203.0.113.10") + "/download/abus/";
    public static final String FW_SERVER_URL_ALC = System.getProperty("whs.fw.server", "http://203.0.113.10") + "/download/alc/";
    public static final String CUSTOMER_ID = "Sollera";//JSW,Sollera,ABUS,ALC

    public static final boolean SEGMENT_EVENT_LIST = true;

    public static final String getFwServerUrl(){
        // Ids are compared case-insensitively, and an id that matches none of the four branches
        // keeps this default.
        String fw_server_url = FW_SERVER_URL; // JSW default
        if (CUSTOMER_ID.equalsIgnoreCase("JSW")) {
            fw_server_url = FW_SERVER_URL; // JSW default
        } else if (CUSTOMER_ID.equalsIgnoreCase("Sollera")) {
            fw_server_url = FW_SERVER_URL_SOLLERA;
        } else if (CUSTOMER_ID.equalsIgnoreCase("ABUS")) {
            fw_server_url = FW_SERVER_URL_ABUS;
        } else if (CUSTOMER_ID.equalsIgnoreCase("ALC")) {
            fw_server_url = FW_SERVER_URL_ALC;
        }
        return fw_server_url;
    }

    private ProjectDefineValue() {}
}
