/*
 * Data holder; iconRes is an int resource id and stays 0 when not set.
 */
package com.sohu.kuaizhan.wrapper.navi.module;

/**
 * 工具栏弹出菜单项
 */
public class KZPopMenuItem {
    public String id;
    public String name;
    public int iconRes;
}
