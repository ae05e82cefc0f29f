/*
 * Hosts a Cordova web view inside the navigation activity and turns the engine's page messages
 * into UI state: the loading dialog, swipe refresh, the network error view, page type, toolbar
 * title and navigation bar. onCreate reads preferences and plugin entries, builds the Cordova
 * interface, then calls createViews and init, which builds the web view and places it in the swipe
 * container. From then on, onMessage is the central router; it shares mutable fields such as
 * mLoadingUrl, mNavigationFlag, mRegisterUrlFlag, mGoBackFlag, mFirstShowPage and mPageType across
 * the navigation-attempt, page-started, title, finished and error callbacks. Android lifecycle,
 * key and activity-result events are forwarded to the web view or Cordova interface. After each
 * finished page, registerUserId compares the cookie's access_token with the stored one to register
 * or unregister the push user.
 */
package com.sohu.kuaizhan.wrapper.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.R;
import com.sohu.kuaizhan.wrapper.navi.module.KZMenuItem;
import com.sohu.kuaizhan.wrapper.navi.module.KZPopMenu;
import com.sohu.kuaizhan.wrapper.navi.module.KZPopMenuItem;
import com.sohu.kuaizhan.wrapper.navi.module.MenuItem;
import com.sohu.kuaizhan.wrapper.navi.module.NaviInfo;
import com.sohu.kuaizhan.wrapper.navi.popup.PopupMenuConstants;
import com.sohu.kuaizhan.wrapper.navi.typeface.TypeFaceManager;
import com.sohu.kuaizhan.wrapper.plugins.login.WeiXin;
import com.sohu.kuaizhan.wrapper.plugins.share.KZShare;
import com.sohu.kuaizhan.wrapper.plugins.toolbar.KZToolBar;
import com.sohu.kuaizhan.wrapper.sdk.ResultCallback;
import com.sohu.kuaizhan.wrapper.sdk.api.ClubApi;
import com.sohu.kuaizhan.wrapper.sdk.model.UserInfo;
import com.sohu.kuaizhan.wrapper.sdk.service.ClubService;
import com.sohu.kuaizhan.wrapper.utils.DialogUtils;
import com.sohu.kuaizhan.wrapper.utils.LoadingUtils;
import com.sohu.kuaizhan.wrapper.utils.LogUtils;
import com.sohu.kuaizhan.wrapper.utils.NetworkUtils;
import com.sohu.kuaizhan.wrapper.utils.SharedPreferencesUtils;
import com.sohu.kuaizhan.wrapper.utils.StringUtils;
import com.sohu.kuaizhan.wrapper.utils.ViewUtils;
import com.sohu.kuaizhan.wrapper.widget.SwipeRefresh;
import com.sohu.kuaizhan.wrapper.xwalk.engine.XWalkCordovaView;
import com.sohu.kzpush.api.KzPush;
import com.sohu.kzpush.utils.StringUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.ProgressChangedListener;
import org.apache.cordova.plugins.sdk.KZAppApi;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;

/**
 * 功能：承载网页的主要Activity
 */
public class KZWebActivity extends BaseNaviActivity implements KZAppApi, KZToolBar.KZToolBarEventHandler {

    public static String TAG = KZWebActivity.class.getSimpleName();
    /**
     * Log tag used by registerUserId for push user registration and unregistration messages.
     */
    public static final String PUSH_TAG = "mqtt";

    protected static final int SOURCE_PUSH = 0;
    protected static final int SOURCE_AD = 1;
    protected static final int SOURCE_NORMAL = 2;

    /**
     * onBackPressed treats any value other than SOURCE_NORMAL by loading the home page once and
     * resetting this to SOURCE_NORMAL.
     */
    protected int mSource = SOURCE_NORMAL;

    // The webview for our app
    protected CordovaWebView appView;
    /**
     * Its onMessage is overridden in makeCordovaInterface to forward every plugin or engine
     * message to this activity's onMessage. It also tracks the pending activity-result request.
     */
    protected CordovaInterfaceImpl cordovaInterface;

    /**
     * Both fields are filled by loadConfig and consumed by init, so loadConfig must run before any
     * init call.
     */
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaPreferences preferences;

    /**
     * Created and added over mMainView by createViews; tapping it reloads. loadUrl and reload hide
     * it, and onReceivedError shows it.
     */
    View mNetErrorBackView;
    private Dialog mLoadingDialog;

    /**
     * Recreated on every init so it is always bound to the current appView. reset() clears any
     * share content set from the page.
     */
    KZShare mKZShare;

    /**
     * Keep app running when pause
     */
    boolean keepRunning = true;

    /**
     * Static main-looper handler. showLoading and dismissLoading both post through it, so their
     * effects run in the order they were called.
     */
    static Handler mMainHander = new Handler(Looper.getMainLooper());

    //PAGE TYPE
    private static final int PAGE_HOME = 1;
    /**
     * PAGE_HOME makes back show the exit dialog instead of navigating back; every page start or
     * navigation attempt sets the type to PAGE_OTHER until getPageType decides otherwise.
     */
    private static final int PAGE_OTHER = 2;
    // 0程序启动，1：首页
    private volatile int mPageType;

    /**
     * Called when the activity is first created.
     * This is where most of the action is.
     *
     * @param savedInstanceState if the app is coming from an old state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i(TAG, "Apache Cordova native platform version 4.1.1 is starting");
        // Preferences must exist before init, which reads DefaultVolumeStream and passes
        // preferences and plugin entries to the web view.
        loadConfig();
        this.cordovaInterface = makeCordovaInterface();
        if (savedInstanceState != null) {
            // Restores the activity-result state the interface saved in onSaveInstanceState, so a
            // plugin waiting on a result can still receive it after re-creation.
            this.cordovaInterface.restoreInstanceState(savedInstanceState);
        }
        // createViews runs first because it creates mLoadingDialog and the refresh listener that
        // the progress callback and message handling rely on.
        createViews();
        init();
    }

    /**
     * Any existing web view is destroyed and removed from mSwipe before a new one is made, so the
     * container holds at most one engine view.
     */
    protected void init() {
        if (appView != null) {
            appView.handleDestroy();
            mSwipe.removeView(appView.getView());
            appView = null;
        }
        appView = makeWebView();
        // Guarded so an engine view that arrives already initialized is not initialized twice.
        if (!appView.isInitialized()) {
            appView.init(this.cordovaInterface, pluginEntries, this.preferences);
        }
        appView.getView().setId(R.id.cordova_id);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // The swipe widget is told which child it wraps before the child is added. Pull-to-refresh
        // starts disabled here.
        mSwipe.setTarget(appView.getView());
        mSwipe.addView(appView.getView());
        mSwipe.setEnabled(false);
        if (appView.getView() instanceof XWalkCordovaView) {
            // Only for the XWalk engine view: on every slide the drawer is brought to the front
            // and laid out again, so it stays stacked above the web view.
            mDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    mDrawer.bringChildToFront(drawerView);
                    mDrawer.requestLayout();
                }
            });
        }

        mKZShare = KZShare.create(appView, this);

        // Hands the plugin manager to the interface so it can deliver any saved activity result to
        // the plugin that requested it.
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Set the volume controls to control the music stream while the app is in the foreground
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // Case-insensitive, so "Media" or "MEDIA" also route volume keys to the music stream; the
        // empty default leaves the system default.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        appView.getEngine().setProgressChangedListener(new ProgressChangedListener() {
            @Override
            public void onProgressChanged(int newProgress) {
                // Acts once progress passes 25%. For the first page shown after showMainPage, the
                // placeholder fades from opaque to transparent over 500 ms and is then set to
                // GONE. For later pages, the loading dialog is dismissed early instead of waiting
                // for onPageFinished. At 10% nothing happens; at 30% on the first page the fade
                // starts.
                if (newProgress > 25) {
                    if (mFirstShowPage) {
                        mFirstShowPage = false;
                        mPlaceHolderImageView.animate().alphaBy(1).alpha(0).setDuration(500).setInterpolator
                                (new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mPlaceHolderImageView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        dismissLoading();
                    }
                }
            }
        });
    }

    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        // Intent extras are layered over the parsed preferences, so values passed when starting
        // the activity take effect.
        preferences.setPreferencesBundle(getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();
        // Published on the static Config holder so other Cordova code reads this same parsed
        // configuration.
        Config.parser = parser;
    }

    /**
     * 创建页面
     */
    protected void createViews() {
        // The error view and pull-to-refresh both route to reload(), which hides the error view
        // before reloading.
        mNetErrorBackView = NetworkUtils.getNetUnavilableView(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        mMainView.addView(mNetErrorBackView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Created once per activity; showLoading and dismissLoading only toggle it.
        mLoadingDialog = LoadingUtils.createRefreshDialog(this, true);

        mSwipe.setOnRefreshListener(new SwipeRefresh.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        // The engine type comes from preferences; init's XWalkCordovaView check depends on which
        // engine this returns.
        return CordovaWebViewImpl.createEngine(this, preferences);
    }

    protected CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return KZWebActivity.this.onMessage(id, data);
            }
        };
    }

    /**
     * Called when the system is about to start resuming a previous activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LOG.d(TAG, "Paused the activity.");

        if (this.appView != null) {
            // Keep the WebView running while waiting for an activity result
            boolean keepRunning = this.keepRunning || this.cordovaInterface.activityResultCallback != null;
            this.appView.handlePause(keepRunning);
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LOG.d(TAG, "Resumed the activity.");

        if (this.appView == null) {
            return;
        }
        // Force window to have focus, so application always
        // receive user input.
        this.getWindow().getDecorView().requestFocus();

        this.appView.handleResume(this.keepRunning);
        //wx auth result notify
        SendAuth.Resp resp = WeiXin.getWXAuthResp();
        if (resp != null) {
            LogUtils.d("        //wx auth resp su");
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            WeiXin.onWXAuthResult(this.appView, bundle);
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LOG.d(TAG, "Stopped the activity.");

        if (this.appView != null) {
            this.appView.handleStop();
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LOG.d(TAG, "Started the activity.");

        if (this.appView == null) {
            return;
        }
        this.appView.handleStart();
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    public void onDestroy() {
        LOG.d(TAG, "CordovaActivity.onDestroy()");
        super.onDestroy();

        if (this.appView != null) {
            // The engine is destroyed, but appView keeps its reference.
            appView.handleDestroy();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The request code is recorded before starting, so cordovaInterface can match the later
        // onActivityResult to the plugin that asked.
        this.cordovaInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    public void loadHomePage() {
        // History is cleared, so back from the home page cannot return to pages visited before it.
        loadUrl(KZApplication.getInstance().getHomePage(true), true);
    }

    public void loadUrl(String url, boolean clearHistory) {
        // mLoadingUrl marks an app-initiated load. onNavigationAttempt uses it to update
        // navigation, onReceivedTitle may register it, and page finish or error clears it back to
        // "".
        mLoadingUrl = url;
        hideNetErrorBack();

        // Refreshed from the KeepRunning preference on every load, with true as the default;
        // onPause and onResume read it.
        this.keepRunning = preferences.getBoolean("KeepRunning", true);

        if (clearHistory) {
            appView.getEngine().clearHistory();
        }
        appView.loadUrl(url);
    }

    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    public void reload() {
        hideNetErrorBack();

        // Rebuilds the web view first when none exists, so reload never calls into a null appView.
        if (appView == null) {
            this.init();
        }

        appView.reload();

        this.keepRunning = preferences.getBoolean("KeepRunning", true);
    }

    /**
     * Dispatches engine messages by id. A load normally arrives as onNavigationAttempt (data is
     * the URL string), then onPageStarted, onReceivedTitle (data is a JSONObject with "title"),
     * and finally onPageFinished or onReceivedError (data is a JSONObject with "errorCode"). Every
     * branch returns null.
     */
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
            mPageType = PAGE_OTHER;
            // No dialog while the pull-to-refresh spinner is already showing or while the
            // first-page placeholder is still up. The navigation bar info request is made at most
            // once at a time.
            if (!mSwipe.isRefreshing() && !mFirstShowPage) {
                showLoading();
            }
            requestTopBarInfo();
        }

        if ("onReceivedTitle".equals(id)) {
            getPageType(false);
            // Without an app-initiated load, the navigation bar follows the URL the page actually
            // reached. With one, the real URL is registered against the requested mLoadingUrl,
            // only if onNavigationAttempt found it inside the main URL. The pending load is then
            // cleared either way.
            if (!mNavigationFlag) {
                handleNaviChange(appView.getUrl());
            } else {
                if (mRegisterUrlFlag) {
                    registerUrl(appView.getUrl(), mLoadingUrl);
                }
                mRegisterUrlFlag = false;
                mLoadingUrl = "";
            }

            mNavigationFlag = false;
            //webview's title handle
            JSONObject obj = (JSONObject) data;
            try {
                // The toolbar gets the title carried in the message, while the top bar text takes
                // the web view's own title. A missing "title" key skips both.
                setActionBarTitle(obj.getString("title"));
                setTopBarText(appView.getTitle());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (id.equals("onReceivedError")) {
            JSONObject errObj = (JSONObject) data;
            try {
                // Unsupported-scheme errors are ignored entirely, so no error view is shown; an
                // error object without errorCode is ignored the same way.
                if (errObj.getInt("errorCode") == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            // An active pull-to-refresh is finished as failed; otherwise the loading dialog is
            // dismissed. After that, the error view is shown and all pending navigation state is
            // cleared.
            if (mSwipe.isRefreshing()) {
                closeSwipeRefresh(false);
            } else {
                dismissLoading();
            }
            showNetErrorBack();

            mLoadingUrl = "";
            mNavigationFlag = false;
            mRegisterUrlFlag = false;

            if (mFirstShowPage) {
                // If the very first page fails, the placeholder is hidden at once instead of
                // fading, so the error view can be seen.
                mFirstShowPage = false;
                mPlaceHolderImageView.setVisibility(View.GONE);
            }
        } else if ("onPageFinished".equals(id)) {
            // Passing true also asks the page script for its own page info, which may upgrade the
            // type to PAGE_HOME asynchronously.
            getPageType(true);
            setActionBarTitle(appView.getTitle());
            closeSwipeRefresh(true);
            dismissLoading();
            registerUserId();
            // Set by onBackPressed. The navigation bar and top bar are refreshed only once a page
            // finishes at a URL different from the one left. For example, backing out of page B
            // records B; if the finish reports A, the bar switches to A. If it reports B again,
            // the flag stays set until a different URL finishes.
            if (mGoBackFlag) {
                if (!TextUtils.equals(mGoBackUrl, appView.getUrl())) {
                    mGoBackFlag = false;
                    handleNaviChange(appView.getUrl());
                    setTopBarText(appView.getTitle());
                    mGoBackUrl = "";
                }
            }
            mLoadingUrl = "";
            mNavigationFlag = false;
            mRegisterUrlFlag = false;

            notifyUrl(appView.getUrl());
            if (mFirstShowPage) {
                mFirstShowPage = false;
                mPlaceHolderImageView.setVisibility(View.GONE);
            }
        }

        // 关于网络请求
        if (id.equals("onNavigationAttempt")) {
            mPageType = PAGE_OTHER;
            // Only loads started through loadUrl carry mLoadingUrl, so link clicks inside the page
            // do not set mNavigationFlag.
            if (!TextUtils.isEmpty(mLoadingUrl)) {
                mNavigationFlag = true;

                // 是否页面内url
                if (isInMainUrl(mLoadingUrl)) {
                    // 是，暂存url，等webpage加载结束，添加回退历史
                    mRegisterUrlFlag = true;
                }

                // Posted to the main thread because it changes views. It reads mLoadingUrl when it
                // runs, not when posted.
                mMainHander.post(new Runnable() {
                    @Override
                    public void run() {
                        handleNaviChange(mLoadingUrl);
                    }
                });
            }
            // startsWith("http") covers both http and https; other schemes get no dialog, and
            // neither does the first page while its placeholder shows.
            if (((String) data).startsWith("http") && !mFirstShowPage) {
                showLoading();
            }
        }

        return null;
    }

    private void getPageType(final boolean accessPage) {
        // First a quick guess: the page counts as home only when both normalized URLs are non-null
        // and equal.
        String page = StringUtils.handleUrl(appView.getUrl());
        String home = StringUtils.handleUrl(KZApplication.getInstance().getHomePage(false));
        if (page == null || home == null) {
            mPageType = PAGE_OTHER;
        } else if (!page.equals(home)) {
            mPageType = PAGE_OTHER;
        } else {
            mPageType = PAGE_HOME;
        }

        if (accessPage) {
            // The page script's answer decides. A null result or the literal string "null" means
            // no page info, so reset() marks the page as other and clears share content set from
            // the page.
            appView.getEngine().evaluateJavascript("SOHUZ.api.page_info()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value == null || value.equalsIgnoreCase("null")) {
                        reset();
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        LogUtils.d(value);

                        String siteName = "";
                        if (mNaviData != null) {
                            siteName = mNaviData.siteName;
                        }

                        boolean isIndex = jsonObject.getBoolean("is_index_page");
                        int pageType = jsonObject.getInt("page_type");
                        String siteUrl = jsonObject.getString("site_url");
                        String siteNameGet = jsonObject.getString("site_name");

                        String handledSiteUrl = StringUtils.handleUrl(siteUrl);
                        String handledHomePage = StringUtils.handleUrl(KZApplication.getInstance().getHomePage(false));
                        // Home requires all of these: is_index_page is true, page_type is 0, and
                        // the normalized site_url equals the normalized home page; when the
                        // navigation data has a site name, site_name must also match it. For
                        // example, page_type 1 with everything else matching still falls through
                        // to reset().
                        boolean isHomePage = isIndex && pageType == 0 && handledSiteUrl.equals(handledHomePage);
                        if (!TextUtils.isEmpty(siteName)) {
                            isHomePage = isHomePage && siteName.equals(siteNameGet);
                        }
                        if (isHomePage) {
                            mPageType = PAGE_HOME;
                            String urlCurrent = StringUtils.handleUrl(appView.getUrl());
                            // When home is reached under a different URL than site_url, the menu
                            // item whose jumpUrl matches the current URL is rewritten to site_url
                            // and announced. Only the first match changes.
                            if (!urlCurrent.equals(handledSiteUrl)) {
                                if (mNaviData == null) {
                                    return;
                                }
                                for (int i = 0; i < mNaviData.navaDataDetail.menuItemList.size(); i++) {
                                    MenuItem item = mNaviData.navaDataDetail.menuItemList.get(i);
                                    String menuHandled = StringUtils.handleUrl(item.jumpUrl);
                                    if (urlCurrent.equals(menuHandled)) {
                                        item.jumpUrl = siteUrl;
                                        notifyUrl(siteUrl);
                                        break;
                                    }
                                }
                            }
                        } else {
                            reset();
                        }
                    } catch (JSONException e) {
                        // A missing JSON key, or a null from handleUrl that reaches equals, leaves
                        // the page marked as other.
                        mPageType = PAGE_OTHER;
                    } catch (NullPointerException e) {
                        mPageType = PAGE_OTHER;
                    }
                }
            });
        }
    }

    private void showNetErrorBack() {
        // Posted to the main thread because onMessage may call it from an engine callback.
        // Pull-to-refresh is disabled while the error view is up.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSwipe != null && mSwipe.isEnabled()) {
                    mSwipe.setEnabled(false);
                }
                if (!ViewUtils.getVisible(mNetErrorBackView)) {
                    ViewUtils.setVisible(mNetErrorBackView, true);
                }
            }
        });
    }

    private void hideNetErrorBack() {
        // Unlike showNetErrorBack, this runs directly on the calling thread.
        if (ViewUtils.getVisible(mNetErrorBackView)) {
            ViewUtils.setVisible(mNetErrorBackView, false);
        }
    }

    private void showLoading() {
        mMainHander.post(new Runnable() {
            @Override
            public void run() {
                // isShowing is checked when the posted task runs, not when it is queued, so
                // repeated calls show the dialog once.
                if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                    mLoadingDialog.show();
                }
            }
        });
    }

    private void dismissLoading() {
        // 排在尚未执行的showLoading之后：关闭时对话框可能还没显示
        if (mLoadingDialog != null) {
            mMainHander.post(new Runnable() {
                @Override
                public void run() {
                    // Posted even when the dialog is not showing.
                    mLoadingDialog.dismiss();
                }
            });
        }
    }

    private void closeSwipeRefresh(boolean isSuccess) {
        if (mSwipe != null && mSwipe.isRefreshing()) {
            // Only acts while a refresh is in progress; isSuccess is passed through to the widget
            // to finish the refresh.
            mSwipe.onRefreshingComplete(isSuccess);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cordova's pending-result state is written before the superclass saves its own state.
        this.cordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Forward to plugins
        if (this.appView != null) {
            PluginManager pm = this.appView.getPluginManager();
            if (pm != null) {
                pm.onConfigurationChanged(newConfig);
            }

            // The pop menu is closed on configuration change only when mCurrentNavi is 0, the same
            // condition under which setActionBarTitle uses mKZToolbar.
            if (mCurrentNavi == 0 && mKZToolbar != null) {
                mKZToolbar.dissmissPopMenu();
            }
        }
    }

    @Deprecated
    @Override
    public void setActionBarTitle(String title) {
        // Ignored unless mCurrentNavi is 0.
        if (mCurrentNavi == 0) {
            mKZToolbar.setTitle(title);
        }
    }

    @Deprecated
    @Override
    public void setActionBarColor(String color) {
    }

    @Deprecated
    @Override
    public void setBackClick(boolean set, CallbackContext callbackContext) {
    }

    @Deprecated
    @Override
    public void setWebPopMenu(List<KZPopMenuItem> menus, CallbackContext callbackContext) {
    }

    @Deprecated
    @Override
    public void setActionMoreClick(boolean set, CallbackContext callbackContext) {
    }

    @Deprecated
    @Override
    public void setNewMessage(boolean set, CallbackContext callbackContext) {
    }

    @Deprecated
    public void setLeftType(KZToolBar.LeftType leftType) {
    }

    @Deprecated
    @Override
    public void setPageType(int type) {
    }

    @Deprecated
    @Override
    public void setLeftDrawerMenu(List<KZMenuItem> menus, CallbackContext callbackContext) {
    }

    @Override
    public void wxLogin(String appId, String redirectUrl) {
        // Both values must be non-empty; otherwise the request is dropped without notice.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(redirectUrl)) {
            WeiXin.createWXLogin(appId, this).login(redirectUrl);
        }
    }

    @Override
    public void logout(String siteUrl) {
        // Requires a web view and a non-empty site URL; otherwise nothing happens.
        if (appView != null && !TextUtils.isEmpty(siteUrl)) {
            WeiXin.logout(appView, siteUrl);
        }
    }

    public void share() {
        mKZShare.share();
    }

    /***
     * 支持从js动态设置分享内容
     *
     * @param title null 则使用拦截到的分享标题
     * @param desc  null 则使用拦截到的分享描述
     * @param img   null 则使用拦截到的分享图片或者应用logo
     */
    @Override
    public void share(String title, String desc, String img, String url, boolean withLocalImg) {
        // shareFromSdk takes the image first, so the argument order differs from this method's
        // signature.
        mKZShare.shareFromSdk(img, title, desc, url, withLocalImg);
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    public void reset() {
        // Called when backing out of a page and when page info says the page is not home. It drops
        // page-provided share content so it does not carry over to the next page.
        mPageType = PAGE_OTHER;
        mKZShare.resetSdkShare();
    }

    @Override
    public void disableRefresh() {
        if (mSwipe != null) {
            // Any running refresh is finished as successful before pull-to-refresh is disabled, so
            // the spinner does not stay stuck.
            mSwipe.onRefreshingComplete(true);
            mSwipe.setEnabled(false);
        }
    }

    public void goBack() {
        // A synthetic back key, DOWN then UP, goes through the engine client so Cordova's own
        // back-key handling can consume it first. The UP result decides: null or false falls back
        // to onBackPressed. If the engine client is null, nothing happens.
        CordovaWebViewImpl webViewImpl = (CordovaWebViewImpl) appView;
        CordovaWebViewEngine.Client engineClient = webViewImpl.getEngineClient();
        if (engineClient != null) {
            engineClient.onDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

            Boolean ret = engineClient.onDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            if (ret == null || !ret) {
                onBackPressed();
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //Forward to plugins
        if (this.appView != null)
            this.appView.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed to show the exit dialog; all other keys use the default
        // handling.
        boolean ret = true;
        // Menu key shows the exit dialog
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showExitDialog();
            return ret;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        LogUtils.d("back");
        // mBackEventHandled is read only after super.onBackPressed, so whatever the base class
        // sets during that call decides whether the rest runs.
        super.onBackPressed();
        if (!mBackEventHandled) {
            // Order of choices: a non-normal source goes home; the home page asks to exit; a page
            // with history goes back; a page without history asks to exit.
            if (mSource != SOURCE_NORMAL) {
                mSource = SOURCE_NORMAL;
                loadHomePage();
            } else {
                if (mPageType == PAGE_HOME) {
                    showExitDialog();
                } else {
                    if (appView.getEngine().canGoBack()) {
                        // The URL being left is recorded so onPageFinished can tell when the back
                        // navigation has landed on a different page.
                        mGoBackFlag = true;
                        mGoBackUrl = appView.getUrl();
                        reset();
                        appView.getEngine().goBack();
                    } else {
                        showExitDialog();
                    }
                }
            }
        }
        // Always cleared, so one handled event never suppresses the next back press.
        mBackEventHandled = false;
    }

    /**
     * Set while an app-initiated load is in progress, from onNavigationAttempt until the title,
     * finish or error clears it.
     */
    private boolean mNavigationFlag = false;
    /**
     * Set by onBackPressed when the engine goes back; cleared in onPageFinished once a different
     * URL loads.
     */
    private boolean mGoBackFlag = false;
    /**
     * Set when the app-initiated URL lies inside the main URL, so onReceivedTitle registers it.
     */
    private boolean mRegisterUrlFlag = false;
    private String mLoadingUrl = "";
    private String mGoBackUrl = "";
    /**
     * Guards requestTopBarInfo so only one navigation info request is in flight.
     */
    private boolean mHasRequested = false;
    /**
     * True only between showMainPage and the first page passing 25% progress, finishing or
     * failing. While true, loading dialogs are suppressed and the placeholder stays visible.
     */
    private boolean mFirstShowPage = false;

    private void showExitDialog() {
        // Confirming finishes the activity; cancelling has a null listener, so the dialog just
        // closes.
        DialogUtils.showDoubleButtonDialog(
                KZWebActivity.this,
                "提示",
                "离开" + KZApplication.getInstance().getAppname(),
                "确定",
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, null);
    }

    private void registerUserId() {
        String cookie = "";
        try {
            // Cookie lookup failures are logged and leave the cookie empty, which ends the method
            // early.
            cookie = appView.getCookieManager().getCookie(appView.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtil.isEmpty(cookie)) {
            return;
        }

        KZApplication.getInstance().mCookie = cookie;

        String accessToken = null;
        Log.d(PUSH_TAG, "Get from cookie");
        // Takes the value up to the next semicolon. For "a=1; access_token=xyz; b=2" the token is
        // "xyz"; with no access_token it stays null.
        Pattern p = Pattern.compile("access_token=([^;]*)");
        Matcher m = p.matcher(cookie);
        if (m.find()) {
            accessToken = m.group(1);
        }
        final String accessTokenInStore = SharedPreferencesUtils.getString(this, "access_token", "");
        // A stored token but none in the cookie is treated as a logout. The stored token is
        // cleared, the push user saved under user_id is unregistered, and the avatar and user
        // cookie are dropped.
        if (StringUtil.isEmpty(accessToken) && !StringUtil.isEmpty(accessTokenInStore)) {
            // 之前已经登录过，本次token没拿到，应该是注销了。使用之前的id注销
            SharedPreferencesUtils.putString(this, "access_token", "");
            String user_id = SharedPreferencesUtils.getString(this, "user_id", "");
            try {
                KzPush.unregisterUser(user_id);
                KZApplication.getInstance().mHasPush = false;
            } catch (Exception e) {
                Log.e(PUSH_TAG, String.format("Unregister user id error: %s", e));
            }
            // 清除头像和用户信息
            clearUserAvatar();
            mUserCookie = null;
        } else if (!StringUtil.isEmpty(accessToken) && !accessToken.equals(accessTokenInStore)) {
            // 已登录用户
            SharedPreferencesUtils.putString(this, "access_token", accessToken);
            // 请求服务器换取user_id
            Call<UserInfo> register = ClubApi.getHttpClient().getService(ClubService.class).getUserId(accessToken);
            register.enqueue(new ResultCallback<UserInfo>() {
                @Override
                public void onSuccess(UserInfo data) {
                    // Registration happens only when the response carries a user id; the id is
                    // then stored for a later unregister.
                    if (data != null && data.userDetail != null && data.userDetail.userId != null) {
                        Log.d(PUSH_TAG, String.format("Get user_id=%s from server", data.userDetail.userId));
                        try {
                            KzPush.registerUser(data.userDetail.userId);
                            SharedPreferencesUtils.putString(KZWebActivity.this,
                                    "user_id", data.userDetail.userId);
                            KZApplication.getInstance().mHasPush = true;
                        } catch (Exception e) {
                            Log.e(PUSH_TAG, String.format("Register user id error: %s", e));
                        }
                    }
                }
            });
        }

        if (!StringUtil.isEmpty(accessToken)) {
            mUserCookie = cookie;
        }
    }

    //////////////////////////////////navi start//////////////////////////////////

    @Override
    protected void onNeedLoad(String url) {
        loadUrl(url);
    }

    @Override
    protected void onNeedLoadHomeUrl() {
        loadHomePage();
    }

    @Override
    protected void onNeedRefresh() {
        // Goes straight to the engine, so unlike reload() it neither hides the error view nor
        // rebuilds a missing web view.
        appView.reload();
    }

    @Override
    protected void onNeedShare() {
        share();
    }

    @Override
    protected void onNeedGoBack() {
        goBack();
    }

    @Override
    protected void onGoSetting() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    @Override
    protected void onInitToolBar() {
        mKZToolbar.init(this);
        initMenu();
    }

    @Override
    protected void onUserLogin(String siteUrl) {
        String realSiteUrl = "";
        // Exactly one slash ends up between the site URL and "auth/me", whether or not the site
        // URL already ends with one.
        if (siteUrl.endsWith("/")) {
            realSiteUrl = siteUrl + "auth/me";
        } else {
            realSiteUrl = siteUrl + "/auth/me";
        }
        loadUrl(realSiteUrl);
    }

    public String getUrl() {
        return appView.getUrl();
    }
    ////////////////////////////////navi end//////////////////////////////////////

    ////////////////////////////////menu//////////////////////////////////////////

    @Deprecated
    private void initMenu() {
        // Five items in fixed order: share, refresh, personal center, home, settings.
        // onNativePopMenuItemClicked matches them by id.
        KZPopMenu menu = new KZPopMenu();
        menu.menus = new ArrayList<KZPopMenuItem>();
        KZPopMenuItem share = new KZPopMenuItem();
        share.id = PopupMenuConstants.ID_MENU_SHARE;
        share.name = "分享页面";
        share.iconRes = R.drawable.kz_sdk_menu_item_share;

        KZPopMenuItem refresh = new KZPopMenuItem();
        refresh.id = PopupMenuConstants.ID_MENU_REFRESH;
        refresh.name = "刷新页面";
        refresh.iconRes = R.drawable.kz_sdk_menu_item_refresh;

        KZPopMenuItem personCenter = new KZPopMenuItem();
        personCenter.id = PopupMenuConstants.ID_MENU_PERSONAL_CENTER;
        personCenter.name = "个人中心";
        personCenter.iconRes = R.drawable.kz_sdk_menu_item_personal_center;

        KZPopMenuItem goHome = new KZPopMenuItem();
        goHome.id = PopupMenuConstants.ID_MENU_GO_HOME;
        goHome.name = "回到首页";
        goHome.iconRes = R.drawable.kz_sdk_menu_item_home;

        KZPopMenuItem settingPage = new KZPopMenuItem();
        settingPage.id = PopupMenuConstants.ID_MENU_SETTING;
        settingPage.name = getString(R.string.settings);
        settingPage.iconRes = R.drawable.ic_setting;

        menu.menus.add(share);
        menu.menus.add(refresh);
        menu.menus.add(personCenter);
        menu.menus.add(goHome);
        menu.menus.add(settingPage);

        mKZToolbar.setNativePopMenu(menu.menus);
    }

    @Override
    public void onActionBack() {
        goBack();
    }

    @Override
    public void onNativePopMenuItemClicked(KZPopMenuItem item) {
        // Each id is tested with equals on item.id, so an item's id must not be null. At most one
        // branch matches for the five ids built in initMenu.
        if (item.id.equals(PopupMenuConstants.ID_MENU_SHARE)) {
            share();
        }

        if (item.id.equals(PopupMenuConstants.ID_MENU_PERSONAL_CENTER)) {
            String homeUrl = KZApplication.getInstance().getHomePage(false);
            String personalCenterUrl = "";
            if (homeUrl.endsWith("/")) {
                personalCenterUrl = homeUrl + "auth/me";
            } else {
                personalCenterUrl = homeUrl + "/auth/me";
            }

            LogUtils.d(personalCenterUrl);
            loadUrl(personalCenterUrl);
        }

        if (item.id.equals(PopupMenuConstants.ID_MENU_REFRESH)) {
            // Same direct engine reload as onNeedRefresh.
            appView.reload();
        }

        if (item.id.equals(PopupMenuConstants.ID_MENU_GO_HOME)) {
            loadHomePage();
        }

        if (item.id.equals(PopupMenuConstants.ID_MENU_SETTING)) {
            onGoSetting();
        }
    }

    protected void requestTopBarInfo() {
        // Returns early while a request is in flight; the request is made only when no navigation
        // data exists yet.
        if (mHasRequested) {
            return;
        }

        if (mNaviData == null) {
            mHasRequested = true;
            ClubService clubService = ClubApi.getHttpClient().getService(ClubService.class);
            Call<NaviInfo> naviCall = clubService.getNaviInfo(KZApplication.getInstance().getSiteId());
            naviCall.enqueue(new ResultCallback<NaviInfo>() {
                @Override
                public void onSuccess(NaviInfo data) {
                    // Success with ret 0 is used only if navigation data is still missing. Then
                    // the font download starts and the navigation bar is built. A non-zero ret
                    // falls back to the old navigation bar. The flag is cleared in both callbacks,
                    // so a later page start can retry while mNaviData is still null.
                    if (data.ret == 0 && mNaviData == null) {
                        TypeFaceManager.getInstance().startDownload(data.data.fontUrl);
                        showNavi(data.data);
                    } else if (data.ret != 0) {
                        showOldNavi(null);
                    }
                    mHasRequested = false;
                }

                @Override
                public void onFailure(Throwable t) {
                    super.onFailure(t);
                    mHasRequested = false;
                    showOldNavi(null);
                }
            });
        }
    }

    protected void showMainPage() {
        // Set before loading, so the first page keeps the placeholder up and suppresses the
        // loading dialog until progress passes 25%.
        mFirstShowPage = true;
        loadHomePage();
    }
}
