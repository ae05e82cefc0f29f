/*
 * Data holder for one site navigation entry; type is a free string, and the TYPE_ constants below
 * are the special values it can take besides a plain link.
 */
package com.sohu.kuaizhan.wrapper.navi.module;

/**
 * 站点导航项
 */
public class MenuItem {
    public static final String TYPE_HOME = "home";
    public static final String TYPE_REFRESH = "refresh";
    public static final String TYPE_SHARE = "share";
    public static final String TYPE_BACK = "back";
    public static final String TYPE_SETTING = "setting";

    public String name;
    // 图标在站点字体中的字符
    public String icon;
    // link（默认）, home, refresh, share, back, setting
    public String type;
    public String jumpUrl;
}
