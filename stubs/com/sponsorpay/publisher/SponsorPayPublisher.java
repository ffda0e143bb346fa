/*
 * Stand-in for SponsorPay's publisher API (the SponsorPay ad server can't be reached). Which offers
 * the server has is its answer: the caller adds them to sInterstitialOffers / sRewardVideoOffers.
 * A request hands the listener, on the main thread, the first offer (taking it from the list) as an
 * intent that shows it, or "not available" when there is none. The offer wall is always there.
 */
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.interstitial.SPInterstitialRequestListener;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SponsorPayPublisher {
    public static final List<String> sInterstitialOffers = new ArrayList<String>();
    public static final List<String> sRewardVideoOffers = new ArrayList<String>();

    public static boolean getIntentForMBEActivity(Activity activity, final SPBrandEngageRequestListener listener) {
        final Intent offer = takeOffer(activity, sRewardVideoOffers, "com.sponsorpay.publisher.mbe.SPBrandEngageActivity");
        if (offer != null) {
            offer.putExtra("CUSTOM_PARAMS", new HashMap<String, String>(SPBrandEngageClient.INSTANCE.getCustomParameters()));
            offer.putExtra("SHOW_REWARDS_NOTIFICATION", SPBrandEngageClient.INSTANCE.shouldShowRewardsNotification());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (offer != null)
                    listener.onSPBrandEngageOffersAvailable(offer);
                else
                    listener.onSPBrandEngageOffersNotAvailable();
            }
        });
        return true;
    }

    public static boolean getIntentForInterstitialActivity(Activity activity, final SPInterstitialRequestListener listener) {
        final Intent offer = takeOffer(activity, sInterstitialOffers, "com.sponsorpay.publisher.interstitial.SPInterstitialActivity");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (offer != null)
                    listener.onSPInterstitialAdAvailable(offer);
                else
                    listener.onSPInterstitialAdNotAvailable();
            }
        });
        return true;
    }

    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen, String currencyName,
            HashMap<String, String> customParameters) {
        Intent intent = new Intent().setClassName(context, "com.sponsorpay.publisher.ofw.SPOfferWallActivity");
        intent.putExtra("APP_ID", SponsorPay.sAppId);
        intent.putExtra("SHOULD_STAY_OPEN", shouldStayOpen.booleanValue());
        intent.putExtra("CURRENCY_NAME", currencyName);
        intent.putExtra("CUSTOM_PARAMS", customParameters);
        return intent;
    }

    private static Intent takeOffer(Context context, List<String> offers, String activityClass) {
        if (offers.isEmpty())
            return null;
        Intent intent = new Intent().setClassName(context, activityClass);
        intent.putExtra("APP_ID", SponsorPay.sAppId);
        intent.putExtra("OFFER", offers.remove(0));
        return intent;
    }
}
