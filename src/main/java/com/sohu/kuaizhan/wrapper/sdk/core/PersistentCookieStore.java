/*
 * Cookie store kept in a private SharedPreferences file, saving only each cookie's domain, name
 * and value under a "host|name" key. Every read rebuilds HttpCookie objects from all entries with
 * path "/", so expiry, path and other attributes are not kept; get filters that rebuilt list by
 * host. Every method synchronizes on the instance.
 */
package com.sohu.kuaizhan.wrapper.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保存在SharedPreferences中的CookieStore，按主机保存"name=value"
 */
public class PersistentCookieStore implements CookieStore {
    private static final String SP_NAME = "cookie_store";
    private final SharedPreferences mPrefs;

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Example: host "a.com" and name "sid" give the key "a.com|sid".
     */
    private static String key(String host, String name) {
        return host + "|" + name;
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Falls back to the request host when the cookie carries no domain, so a host-only cookie
        // is stored under that host.
        String host = cookie.getDomain() != null ? cookie.getDomain() : uri.getHost();
        String key = key(host, cookie.getName());
        // An expired cookie, e.g. one with Max-Age 0, deletes the stored entry instead of being
        // written.
        if (cookie.hasExpired()) {
            mPrefs.edit().remove(key).apply();
        } else {
            // apply writes in the background; a cookie with the same host and name overwrites the
            // previous value.
            mPrefs.edit().putString(key, cookie.getValue()).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> cookies = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // domainMatches accepts a dot-prefixed domain such as ".a.com" for host "b.a.com"; the
            // second test also accepts an exact, case-insensitive host match.
            if (HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())
                    || cookie.getDomain().equalsIgnoreCase(uri.getHost())) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // Limit 2 splits at the first "|" only, so "a.com|x|y" gives host "a.com" and name
            // "x|y".
            String[] hostAndName = entry.getKey().split("\\|", 2);
            // Every value was written as a string by add, so String.valueOf returns it unchanged.
            HttpCookie cookie = new HttpCookie(hostAndName[1], String.valueOf(entry.getValue()));
            cookie.setDomain(hostAndName[0]);
            cookie.setPath("/");
            cookies.add(cookie);
        }
        return cookies;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // One http URI per distinct domain; two cookies stored for "a.com" yield a single
            // entry.
            URI uri = URI.create("http://" + cookie.getDomain() + "/");
            if (!uris.contains(uri)) {
                uris.add(uri);
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String host = cookie.getDomain() != null ? cookie.getDomain() : uri.getHost();
        String key = key(host, cookie.getName());
        // Reports whether the key existed before removal, as the CookieStore contract expects.
        boolean had = mPrefs.contains(key);
        mPrefs.edit().remove(key).apply();
        return had;
    }

    @Override
    public synchronized boolean removeAll() {
        // True only if the preferences held at least one entry before clearing.
        boolean had = !mPrefs.getAll().isEmpty();
        mPrefs.edit().clear().apply();
        return had;
    }
}
