package org.xwalk.core;

import android.webkit.CookieManager;

/**
 * Stand-in for Crosswalk's cookie manager (Crosswalk is served by no registry here): the members
 * MainActivity calls, handed on to the host's android.webkit.CookieManager.
 */
public class XWalkCookieManager {

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }

    public boolean hasCookies() {
        return CookieManager.getInstance().hasCookies();
    }

    public void removeAllCookie() {
        CookieManager.getInstance().removeAllCookie();
    }
}
