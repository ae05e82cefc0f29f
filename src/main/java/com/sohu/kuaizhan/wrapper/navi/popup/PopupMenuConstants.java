/*
 * Five distinct string ids for the toolbar popup entries, of the kind stored in KZPopMenuItem.id.
 */
package com.sohu.kuaizhan.wrapper.navi.popup;

/**
 * 工具栏弹出菜单的ID
 */
public class PopupMenuConstants {
    public static final String ID_MENU_SHARE = "menu_share";
    public static final String ID_MENU_REFRESH = "menu_refresh";
    public static final String ID_MENU_PERSONAL_CENTER = "menu_personal_center";
    public static final String ID_MENU_GO_HOME = "menu_go_home";
    public static final String ID_MENU_SETTING = "menu_setting";
}
