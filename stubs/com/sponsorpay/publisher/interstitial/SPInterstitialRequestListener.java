/*
 * Stand-in for SponsorPay's interstitial request listener: gets the answer to an interstitial request.
 */
package com.sponsorpay.publisher.interstitial;

import android.content.Intent;

public interface SPInterstitialRequestListener {
    void onSPInterstitialAdAvailable(Intent interstitialActivity);

    void onSPInterstitialAdNotAvailable();

    void onSPInterstitialAdError(String errorMessage);
}
