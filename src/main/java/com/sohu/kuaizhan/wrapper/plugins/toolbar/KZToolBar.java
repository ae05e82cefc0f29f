/*
 * Toolbar view that inflates its own layout and forwards back and menu clicks to the
 * KZToolBarEventHandler given to init. The "more" button opens a PopupMenu built by
 * setNativePopMenu, whose items are identified by their index in the list passed in.
 */
package com.sohu.kuaizhan.wrapper.plugins.toolbar;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sohu.kuaizhan.wrapper.R;
import com.sohu.kuaizhan.wrapper.navi.module.KZPopMenuItem;

import java.util.List;

/**
 * 顶部工具栏：返回、标题、"更多"弹出菜单
 */
public class KZToolBar extends LinearLayout {

    public interface KZToolBarEventHandler {
        void onActionBack();

        void onNativePopMenuItemClicked(KZPopMenuItem item);
    }

    public enum LeftType {
        BACK, MENU, NONE
    }

    private TextView mTitleView;
    private View mMoreView;
    private PopupMenu mPopMenu;
    private KZToolBarEventHandler mHandler;

    public KZToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_kz_toolbar, this);
        mTitleView = findViewById(R.id.toolbar_title);
        mMoreView = findViewById(R.id.toolbar_more);
        findViewById(R.id.toolbar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires init to have been called, since the handler field starts as null.
                mHandler.onActionBack();
            }
        });
        mMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects setNativePopMenu to have built the menu; that method is also what makes
                // this button visible.
                mPopMenu.show();
            }
        });
    }

    public void init(KZToolBarEventHandler handler) {
        mHandler = handler;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setNativePopMenu(final List<KZPopMenuItem> items) {
        // Each call replaces the previous menu; anchoring it to the "more" button makes it pop up
        // next to that button.
        mPopMenu = new PopupMenu(getContext(), mMoreView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setForceShowIcon exists only from API 29 on; older versions show the items without
            // icons.
            mPopMenu.setForceShowIcon(true);
        }
        for (int i = 0; i < items.size(); i++) {
            // The list index serves as both item id and order, so the third entry gets id 2 and
            // the listener maps back with items.get(id); the list must not change after this call.
            mPopMenu.getMenu().add(Menu.NONE, i, i, items.get(i).name).setIcon(items.get(i).iconRes);
        }
        mPopMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mHandler.onNativePopMenuItemClicked(items.get(item.getItemId()));
                return true;
            }
        });
        mMoreView.setVisibility(VISIBLE);
    }

    public void dissmissPopMenu() {
        // Only valid after setNativePopMenu, since mPopMenu is null until then.
        mPopMenu.dismiss();
    }
}
