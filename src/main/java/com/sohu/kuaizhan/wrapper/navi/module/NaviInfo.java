/*
 * Nested holders for parsed navigation data: ret, then data with the icon font URL, site name and
 * a detail object wrapping the menu item list.
 */
package com.sohu.kuaizhan.wrapper.navi.module;

import java.util.List;

/**
 * 站点导航数据
 */
public class NaviInfo {
    public int ret;
    public NaviData data;

    public static class NaviData {
        public String fontUrl;
        public String siteName;
        public NavaDataDetail navaDataDetail;
    }

    public static class NavaDataDetail {
        public List<MenuItem> menuItemList;
    }
}
