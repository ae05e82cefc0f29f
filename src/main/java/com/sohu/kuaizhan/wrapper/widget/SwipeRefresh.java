/*
 * Pull-to-refresh container that lets the pull gesture start only when the target view given to
 * setTarget cannot scroll further up.
 */
package com.sohu.kuaizhan.wrapper.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * 包住网页的下拉刷新
 */
public class SwipeRefresh extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    // 可滚动的子View（网页）
    private View mTarget;

    public SwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTarget(View target) {
        mTarget = target;
    }

    @Override
    public boolean canChildScrollUp() {
        // setTarget must be called before the first touch, or mTarget is null here; -1 checks
        // scrolling toward the top.
        return mTarget.canScrollVertically(-1);
    }

    /**
     * 刷新结束
     */
    public void onRefreshingComplete(boolean success) {
        // The spinner stops whatever value success holds.
        setRefreshing(false);
    }
}
