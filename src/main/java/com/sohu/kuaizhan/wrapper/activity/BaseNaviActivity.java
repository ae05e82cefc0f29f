/*
 * Builds the shared screen around a web page: a toolbar, a pull-to-refresh area and a left drawer
 * with the login entry and the site navigation list. Subclasses pass navigation data in through
 * showNavi or showOldNavi and report page changes through notifyUrl or handleNaviChange. Each of
 * these goes through setNaviData or markUrl, which find mCurrentItem by matching normalised URLs
 * and then rebind NaviAdapter. Drawer clicks go back out to the abstract hooks, so the subclass
 * owns the actual page loading. These entry points use mNaviAdapter, so they must only run after
 * onCreate.
 */
package com.sohu.kuaizhan.wrapper.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.R;
import com.sohu.kuaizhan.wrapper.navi.module.MenuItem;
import com.sohu.kuaizhan.wrapper.navi.module.NaviInfo;
import com.sohu.kuaizhan.wrapper.navi.typeface.TypeFaceManager;
import com.sohu.kuaizhan.wrapper.plugins.toolbar.KZToolBar;
import com.sohu.kuaizhan.wrapper.utils.SharedPreferencesUtils;
import com.sohu.kuaizhan.wrapper.utils.StringUtils;
import com.sohu.kuaizhan.wrapper.widget.SwipeRefresh;

import java.util.Collections;
import java.util.List;

/**
 * 页面框架：工具栏、网页区域、左侧抽屉（登录状态和站点导航）
 */
public abstract class BaseNaviActivity extends Activity {
    /**
     * Preference key under which showNavi stores the navigation data as Gson JSON, which
     * showOldNavi reads back.
     */
    private static final String KEY_NAVI_DATA = "navi_data";
    /**
     * Opaque ARGB text colours: COLOR_NORMAL for ordinary entries and COLOR_CURRENT for the entry
     * at mCurrentItem.
     */
    private static final int COLOR_NORMAL = 0xff333333;
    private static final int COLOR_CURRENT = 0xff2196f3;

    protected DrawerLayout mDrawer;
    protected ViewGroup mMainView;
    protected SwipeRefresh mSwipe;
    protected ImageView mPlaceHolderImageView;
    protected KZToolBar mKZToolbar;
    protected NaviInfo.NaviData mNaviData;
    // 0：工具栏导航
    protected int mCurrentNavi = 0;
    /**
     * This class only ever sets it to true, when back closed the drawer, and never clears it, so a
     * subclass that reads it must reset it itself.
     */
    protected boolean mBackEventHandled;
    /**
     * Login cookie value held for the subclass; refreshUserState treats null or empty as logged
     * out.
     */
    protected String mUserCookie;

    private View mDrawerPanel;
    private TextView mUserView;
    private NaviAdapter mNaviAdapter;
    // 当前导航项的位置，-1表示没有
    private int mCurrentItem = -1;
    /**
     * Last URL passed to markUrl, kept so that setNaviData can highlight the current page again
     * against a newly loaded list.
     */
    private String mCurrentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_navi);
        mDrawer = findViewById(R.id.drawer);
        mMainView = findViewById(R.id.main_view);
        mSwipe = findViewById(R.id.swipe);
        mPlaceHolderImageView = findViewById(R.id.place_holder);
        mKZToolbar = findViewById(R.id.toolbar);
        mDrawerPanel = findViewById(R.id.navi_panel);
        mUserView = findViewById(R.id.navi_user);

        mUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(mDrawerPanel);
                // Login starts from the site URL returned by getHomePage(false).
                onUserLogin(KZApplication.getInstance().getHomePage(false));
            }
        });
        refreshUserState();

        mNaviAdapter = new NaviAdapter();
        ListView naviList = findViewById(R.id.navi_list);
        // The adapter reads getNaviItems live, so the list stays empty until navigation data
        // arrives.
        naviList.setAdapter(mNaviAdapter);
        naviList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawer.closeDrawer(mDrawerPanel);
                onNaviItemClicked(mNaviAdapter.getItem(position));
            }
        });

        mDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // 登录状态可能变了，图标字体可能已下载好
                refreshUserState();
                // Rebinding every row also picks up a typeface that TypeFaceManager has finished
                // loading since the last draw.
                mNaviAdapter.notifyDataSetChanged();
            }
        });

        // Called last, so subclasses can rely on every view field being bound when they set up the
        // toolbar.
        onInitToolBar();
    }

    /**
     * Built-in item types map to their matching hook. Any other type, including null, is treated
     * as a link, and its jumpUrl is loaded.
     */
    private void onNaviItemClicked(MenuItem item) {
        if (MenuItem.TYPE_HOME.equals(item.type)) {
            onNeedLoadHomeUrl();
        } else if (MenuItem.TYPE_REFRESH.equals(item.type)) {
            onNeedRefresh();
        } else if (MenuItem.TYPE_SHARE.equals(item.type)) {
            onNeedShare();
        } else if (MenuItem.TYPE_BACK.equals(item.type)) {
            onNeedGoBack();
        } else if (MenuItem.TYPE_SETTING.equals(item.type)) {
            onGoSetting();
        } else {
            onNeedLoad(item.jumpUrl);
        }
    }

    private void refreshUserState() {
        if (TextUtils.isEmpty(mUserCookie)) {
            clearUserAvatar();
        } else {
            mUserView.setText("已登录");
        }
    }

    /**
     * 抽屉头部恢复为未登录
     */
    protected void clearUserAvatar() {
        mUserView.setText("点击登录");
    }

    /**
     * 显示站点导航，并保存下来供请求失败时使用
     */
    protected void showNavi(NaviInfo.NaviData data) {
        // Saved before it is shown, so that a later failed request can fall back to this copy
        // through showOldNavi.
        SharedPreferencesUtils.putString(this, KEY_NAVI_DATA, new Gson().toJson(data));
        setNaviData(data);
    }

    /**
     * 显示上次显示过的导航（从保存的数据读取）
     */
    protected void showOldNavi(NaviInfo.NaviData data) {
        // If nothing has been saved yet, the method returns and the current list stays as it is.
        String json = SharedPreferencesUtils.getString(this, KEY_NAVI_DATA, null);
        if (json == null) {
            return;
        }
        setNaviData(new Gson().fromJson(json, NaviInfo.NaviData.class));
    }

    private void setNaviData(NaviInfo.NaviData data) {
        mNaviData = data;
        // The old index points into the previous list, so it is cleared and markUrl works it out
        // again from mCurrentUrl; if that URL is not in the new list, no row stays highlighted.
        mCurrentItem = -1;
        markUrl(mCurrentUrl);
    }

    private List<MenuItem> getNaviItems() {
        // With no data yet, an empty list keeps the adapter count at zero.
        if (mNaviData == null) {
            return Collections.emptyList();
        }
        // Returns the live list, so changes made by registerUrl show up both in URL matching and
        // in the drawer.
        return mNaviData.navaDataDetail.menuItemList;
    }

    private int indexOfUrl(String url) {
        String handled = StringUtils.handleUrl(url);
        List<MenuItem> items = getNaviItems();
        for (int i = 0; i < items.size(); i++) {
            String jumpUrl = items.get(i).jumpUrl;
            if (jumpUrl != null && StringUtils.handleUrl(jumpUrl).equals(handled)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * url是否是导航项的页面
     */
    protected boolean isInMainUrl(String url) {
        return indexOfUrl(url) >= 0;
    }

    /**
     * 导航页面在另一个url下加载，记住加载后的url
     */
    protected void registerUrl(String loadedUrl, String requestedUrl) {
        // Finds the item by the URL that was requested, then rewrites that item's jumpUrl in
        // memory so the page is matched under loadedUrl from now on; this method does not rewrite
        // the copy saved by showNavi.
        int index = indexOfUrl(requestedUrl);
        if (index >= 0) {
            getNaviItems().get(index).jumpUrl = loadedUrl;
        }
    }

    protected void handleNaviChange(String url) {
        markUrl(url);
    }

    protected void notifyUrl(String url) {
        markUrl(url);
    }

    // 把url对应的导航项标为当前项；不是导航页面时保持不变
    private void markUrl(String url) {
        // mCurrentUrl is updated even when no item matches, and the adapter is refreshed in both
        // cases.
        mCurrentUrl = url;
        int index = indexOfUrl(url);
        if (index >= 0) {
            mCurrentItem = index;
        }
        mNaviAdapter.notifyDataSetChanged();
    }

    protected void setTopBarText(String text) {
        mKZToolbar.setTitle(text);
    }

    @Override
    public void onBackPressed() {
        // 不结束Activity，由子类决定
        if (mDrawer.isDrawerOpen(mDrawerPanel)) {
            mDrawer.closeDrawer(mDrawerPanel);
            mBackEventHandled = true;
        }
    }

    /**
     * Abstract hooks: most are called from drawer item clicks, onInitToolBar from the end of
     * onCreate, and onUserLogin from the drawer header.
     */
    protected abstract void onNeedLoad(String url);

    protected abstract void onNeedLoadHomeUrl();

    protected abstract void onNeedRefresh();

    protected abstract void onNeedShare();

    protected abstract void onNeedGoBack();

    protected abstract void onGoSetting();

    protected abstract void onInitToolBar();

    protected abstract void onUserLogin(String siteUrl);

    /**
     * Keeps no list of its own; every call reads getNaviItems, so notifyDataSetChanged after a
     * data or index change is enough to redraw.
     */
    private class NaviAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getNaviItems().size();
        }

        @Override
        public MenuItem getItem(int position) {
            return getNaviItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, and every text, typeface and colour is set below so
                // nothing from the previous position carries over.
                convertView = getLayoutInflater().inflate(R.layout.item_navi, parent, false);
            }
            MenuItem item = getItem(position);
            TextView icon = convertView.findViewById(R.id.navi_item_icon);
            TextView name = convertView.findViewById(R.id.navi_item_name);
            // 字体没下载好时不显示图标字符
            Typeface typeface = TypeFaceManager.getInstance().getTypeface();
            icon.setTypeface(typeface);
            icon.setText(typeface == null ? null : item.icon);
            name.setText(item.name);
            // The colour is chosen on each bind: with mCurrentItem 2, row 2 gets COLOR_CURRENT and
            // every other row COLOR_NORMAL; -1 matches no row.
            int color = position == mCurrentItem ? COLOR_CURRENT : COLOR_NORMAL;
            icon.setTextColor(color);
            name.setTextColor(color);
            return convertView;
        }
    }
}
