/*
 * Checks the launcher's first screen. The activity must load HOME, and after a simulated page load
 * the navigation list fills with three stub-served items. The second item carries the name the
 * test expects, and the toolbar shows the title the page reported.
 */
package com.sohu.kuaizhan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.sohu.kuaizhan.z5498303867.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLoadsHomePageAndShowsTheSiteNavigation() throws Exception {
        MainActivity activity = launch();
        assertEquals(HOME, shadowOf(webView(activity)).getLastLoadedUrl());

        pageLoads(webView(activity), HOME, "快站示例站点");
        final ListView navi = activity.findViewById(R.id.navi_list);
        waitFor("navigation", () -> navi.getAdapter().getCount() == 3);
        assertEquals("社区", ((TextView) navi.getAdapter().getView(1, null, navi)
                .findViewById(R.id.navi_item_name)).getText().toString());
        assertEquals("快站示例站点", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
