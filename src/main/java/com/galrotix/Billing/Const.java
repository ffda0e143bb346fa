/*
 * Holds shared string constants: an app encryption key, plus application IDs and a token for
 * third-party services.
 */
package com.galrotix.Billing;

public class Const {
    public static final String APP_ENC_KEY = "YOUR_APP_ENC_KEY";
    public static final String SPONSOR_PAY_APP_ID = "YOUR_SPONSOR_PAY_APP_ID";
    public static final String SPONSOR_PAY_APP_TOKEN = "YOUR_SPONSOR_PAY_APP_TOKEN";
    public static final String HOCKEY_APP_ID   = "YOUR_HOCKEY_APP_ID";
}
