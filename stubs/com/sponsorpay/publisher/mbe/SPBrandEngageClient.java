/*
 * Stand-in for SponsorPay's Brand Engage (reward video) client: keeps the settings that the next
 * reward-video offer intent carries.
 */
package com.sponsorpay.publisher.mbe;

import java.util.HashMap;
import java.util.Map;

public enum SPBrandEngageClient {
    INSTANCE;

    private boolean mShowRewardsNotification = true;
    private Map<String, String> mCustomParameters = new HashMap<String, String>();

    public void setShowRewardsNotification(boolean show) {
        mShowRewardsNotification = show;
    }

    public boolean shouldShowRewardsNotification() {
        return mShowRewardsNotification;
    }

    public void setCustomParameters(Map<String, String> parameters) {
        mCustomParameters = new HashMap<String, String>(parameters);
    }

    public Map<String, String> getCustomParameters() {
        return mCustomParameters;
    }
}
