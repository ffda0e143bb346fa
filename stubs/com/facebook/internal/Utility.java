/*
 * Stand-in for Facebook's Android SDK 3 internal Utility: clearing the web views' cookies that keep
 * a Facebook web sign-in.
 */
package com.facebook.internal;

import android.content.Context;
import android.webkit.CookieManager;

public final class Utility {
    public static void clearFacebookCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
