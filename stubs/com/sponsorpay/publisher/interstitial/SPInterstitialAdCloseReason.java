/*
 * Stand-in for SponsorPay's interstitial close reason, returned as the "AD_STATUS" extra of a shown
 * interstitial's result.
 */
package com.sponsorpay.publisher.interstitial;

public enum SPInterstitialAdCloseReason {
    ReasonUserClickedOnAd,
    ReasonUserClosedAd,
    ReasonError,
    ReasonUnknown
}
