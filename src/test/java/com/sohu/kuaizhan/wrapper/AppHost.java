package com.sohu.kuaizhan.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.kuaizhan.z5498303867.MainActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The README's start: does only the host's part. It launches the launcher activity, plays the web
 * engine's page events for the URL the app loaded, and prints what the screen holds.
 */
public class AppHost extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        // The launcher's first load. The page is fetched over the network from this URL, so the
        // stub server must be running.
        String url = shadowOf(webView).getLastLoadedUrl();
        // the engine's part: fetch the page and report its title
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Non-greedy, so the match stops at the first closing tag. A page without a title is
        // reported under its URL.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
        pageLoads(webView, url, title.find() ? title.group(1) : url);
        ListView navi = activity.findViewById(R.id.navi_list);
        // The navigation arrives from a network call after the page finishes, so it is waited for
        // rather than read at once.
        waitFor("the site's navigation", () -> navi.getCount() > 0);

        System.out.println("page loaded: " + url);
        System.out.println("title:       " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        ListAdapter items = navi.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are built from the adapter instead of read from the list's children.
            TextView name = items.getView(i, null, navi).findViewById(R.id.navi_item_name);
            System.out.println("navigation:  " + name.getText());
        }
    }
}
