/*
 * Stand-in for SponsorPay's Brand Engage request listener: gets the answer to a reward-video request.
 */
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
    void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity);

    void onSPBrandEngageOffersNotAvailable();

    void onSPBrandEngageError(String errorMessage);
}
