/*
 * Tests MainActivity's screen behaviour as page events arrive: placeholder, loading dialog, title,
 * error view, pull-to-refresh, back handling, toolbar menu, site navigation list and settings
 * screen. Each test launches an activity, replays page callbacks with pageLoads or direct client
 * calls, and checks views, WebView shadow counters and started intents. Navigation and settings
 * data come from the stub server; some tests overwrite its state with POST /_state before
 * launching, and the base class's teardown resets it.
 */
package com.sohu.kuaizhan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sohu.kuaizhan.wrapper.activity.SettingActivity;
import com.sohu.kuaizhan.wrapper.widget.SwipeRefresh;
import com.sohu.kuaizhan.z5498303867.MainActivity;
import com.sohu.kzpush.config.PushBuildConfig;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends AppTestBase {

    private static ListView navi(MainActivity activity) {
        return activity.findViewById(R.id.navi_list);
    }

    /**
     * Builds a fresh row view from the adapter and returns its name's text colour. Comparing two
     * calls shows whether the row's styling changed.
     */
    private static int naviColor(MainActivity activity, int position) {
        ListView list = navi(activity);
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.navi_item_name)).getCurrentTextColor();
    }

    @Test
    public void placeholderGoesOnceThePageShowsAndAFailedNavigationRequestShowsTheLastOne() throws Exception {
        MainActivity first = launch();
        View placeholder = first.findViewById(R.id.place_holder);
        // The placeholder stays until the first page load and must be gone after one more second
        // of looper time. The stub's navigation is expected to hold three items.
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        pageLoads(webView(first), HOME, "首页");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, placeholder.getVisibility());
        waitFor("navigation", () -> navi(first).getCount() == 3);

        // A broken menuItemList makes the next launch's navigation request fail. The list must
        // still show the three items from the earlier successful load, so the app keeps them
        // across activities.
        stub("POST", "/_state", "{\"menuItemList\": \"broken\"}");
        MainActivity second = launch();
        pageLoads(webView(second), HOME, "首页");
        waitFor("last navigation", () -> navi(second).getCount() == 3);

        // A siteId of 0 is expected to make the stub answer with a nonzero ret. The app must treat
        // that as a failure and again show the last list.
        stub("POST", "/_state", "{\"siteId\": \"0\"}");
        MainActivity third = launch();
        pageLoads(webView(third), HOME, "首页");
        waitFor("last navigation on a nonzero ret", () -> navi(third).getCount() == 3);
    }

    @Test
    public void pageEventsShowLoadingTitleAndNetworkError() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        pageLoads(webView, HOME, "首页");
        // A new page start after the first load must show the loading dialog.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME + "club", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "社区");
        assertEquals("社区", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        View error = activity.findViewById(R.id.reload);
        // Error -10 (unsupported scheme) on a non-http URL must leave the error view hidden, while
        // -2 (host lookup) on the page shows it. Clicking the view then hides it and reloads
        // exactly once.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -10, "unsupported scheme", "weixin://x");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(error.isShown());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", HOME + "club");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.isShown());
        error.performClick();
        assertFalse(error.isShown());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pullToRefreshReloadsAndEndsWhenThePageFinishes() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        SwipeRefresh swipe = activity.findViewById(R.id.swipe);
        // SwipeRefreshLayout keeps the listener in a private field, so it is read by reflection
        // and called directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set to true so the last assertion shows that the page's finish event ended
        // it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        pageLoads(webView, HOME, "首页");
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void backGoesBackInHistoryAndAsksToLeaveOnTheHomePage() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        pageLoads(webView, HOME, "首页");
        activity.loadUrl(HOME + "club");
        pageLoads(webView, HOME + "club", "社区");
        // canGoBack is set on the shadow so that back has history to use.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        activity.loadUrl(HOME);
        pageLoads(webView, HOME, "首页");
        // After a load on HOME, the app asks the page for page_info, and the reply decides what
        // back does.
        assertEquals("SOHUZ.api.page_info()", shadowOf(webView).getLastEvaluatedJavascript());
        // the page says it is no home page: back goes back
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        pageLoads(webView, HOME, "首页");
        // A reply marking the index page makes back ask to leave instead of going back. The
        // go-back count stays at 2, and the dialog's positive button finishes the activity.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(new JSONObject()
                .put("is_index_page", true).put("page_type", 0).put("site_url", HOME)
                .put("site_name", "快站示例站点").toString());
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("离开快站", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromAPagePushedOpenGoesHome() {
        // A launch intent carrying the push callback URL loads that page first. Back then loads
        // HOME rather than going back, even with canGoBack true.
        Intent intent = new Intent().putExtra(PushBuildConfig.CALLBACK_TO_APPS_URL, HOME + "club");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = webView(activity);
        assertEquals(HOME + "club", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    /**
     * Clicks the more button and fires the latest popup's listener for the item at index. The
     * assertions below therefore fix the menu's item order.
     */
    private static void popMenu(MainActivity activity, int index) {
        activity.findViewById(R.id.toolbar_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
    }

    @Test
    public void toolbarPopMenuSharesRefreshesAndOpensPages() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        pageLoads(webView, HOME + "club", "社区");
        // Items in order are: share, reload, user page, home, settings.
        popMenu(activity, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        popMenu(activity, 1);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        popMenu(activity, 2);
        assertEquals(HOME + "auth/me", shadowOf(webView).getLastLoadedUrl());
        popMenu(activity, 3);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        popMenu(activity, 4);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void siteNavigationLoadsItsPagesAndKeepsAPageThatLoadedUnderAnotherUrl() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        pageLoads(webView, HOME, "首页");
        waitFor("navigation", () -> navi(activity).getCount() == 3);
        int normal = naviColor(activity, 1);

        ListView list = navi(activity);
        // Position 1 is expected to load HOME + club.
        list.performItemClick(null, 1, 1);
        assertEquals(HOME + "club", shadowOf(webView).getLastLoadedUrl());
        // The club item ends at club/index. After going home and loading club/index again, item
        // 1's colour must differ from before, so the app matches the item by the URL the page
        // finished at.
        shadowOf(webView).pushEntryToHistory(HOME + "club/index");
        pageLoads(webView, HOME + "club/index", "社区");
        activity.loadUrl(HOME);
        pageLoads(webView, HOME, "首页");
        activity.loadUrl(HOME + "club/index");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(naviColor(activity, 1) != normal);

        // The user button must open the same auth/me URL as menu item 2.
        activity.findViewById(R.id.navi_user).performClick();
        assertEquals(HOME + "auth/me", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void settingsShowTheVersionAndCheckForAnUpdate() throws Exception {
        // The stub reports version code 1. The screen must show 1.0, and the check must end in the
        // up-to-date toast with no update dialog.
        stub("POST", "/_state", "{\"version\": {\"versioncode\": 1}}");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.setting_version)).getText().toString().contains("1.0"));
        activity.findViewById(R.id.setting_check).performClick();
        waitFor("newest toast", () -> "当前版本1.0，已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
