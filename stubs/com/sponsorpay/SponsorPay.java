/*
 * Stand-in for SponsorPay's SDK entry point (the SponsorPay servers can't be reached): start keeps
 * the app's credentials, which the publisher's offer intents then carry.
 */
package com.sponsorpay;

import android.app.Activity;

public class SponsorPay {
    public static String sAppId = null;
    public static String sUserId = null;
    public static String sSecurityToken = null;

    public static void start(String appId, String userId, String securityToken, Activity activity) {
        sAppId = appId;
        sUserId = userId;
        sSecurityToken = securityToken;
    }
}
