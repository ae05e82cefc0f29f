/*
 * Plain data holder with public fields and no logic; both fields stay null until assigned.
 */
package com.sohu.kuaizhan.wrapper.navi.module;

/**
 * 左侧抽屉菜单项（由页面JS设置）
 */
public class KZMenuItem {
    public String id;
    public String name;
}
