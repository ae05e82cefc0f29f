/*
 * Holder for the ordered list of popup items; the list is null until assigned.
 */
package com.sohu.kuaizhan.wrapper.navi.module;

import java.util.List;

/**
 * 工具栏弹出菜单
 */
public class KZPopMenu {
    public List<KZPopMenuItem> menus;
}
