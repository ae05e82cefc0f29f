/*
 * Normalises URLs for equality checks by dropping the fragment, the scheme and trailing slashes;
 * the query string is kept.
 */
package com.sohu.kuaizhan.wrapper.utils;

public class StringUtils {
    /**
     * 页面比较用的url形式：去掉协议、锚点和末尾的"/"
     */
    public static String handleUrl(String url) {
        if (url == null) {
            return null;
        }
        String handled = url.trim();
        int hash = handled.indexOf('#');
        if (hash >= 0) {
            handled = handled.substring(0, hash);
        }
        int scheme = handled.indexOf("://");
        if (scheme >= 0) {
            handled = handled.substring(scheme + 3);
        }
        while (handled.endsWith("/")) {
            handled = handled.substring(0, handled.length() - 1);
        }
        return handled;
    }
}
