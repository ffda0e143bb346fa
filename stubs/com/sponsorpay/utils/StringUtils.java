/*
 * Stand-in for SponsorPay's string helper.
 */
package com.sponsorpay.utils;

public class StringUtils {
    public static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
