// A stand-in: Crosswalk is a web engine (a renderer) and is not rebuilt; KZWebActivity only
// tests whether the web view is of this type, which it never is.
package com.sohu.kuaizhan.wrapper.xwalk.engine;

import android.content.Context;
import android.widget.FrameLayout;

public class XWalkCordovaView extends FrameLayout {

    /**
     * Only a Context constructor, so it cannot be inflated from XML.
     */
    public XWalkCordovaView(Context context) {
        super(context);
    }
}
