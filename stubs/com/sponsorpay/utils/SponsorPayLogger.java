/*
 * Stand-in for SponsorPay's logger switch: keeps whether the SDK's logging is on.
 */
package com.sponsorpay.utils;

public class SponsorPayLogger {
    public static boolean sLoggingEnabled = false;

    public static void enableLogging(boolean enable) {
        sLoggingEnabled = enable;
    }
}
