/*
 * Wraps the SponsorPay reward video, offer wall and interstitial flows for MainActivity. Request
 * methods ask the SDK for an ad and pass this object as listener; the availability callbacks cache
 * a ready Intent in static fields and report availability to MainActivity. PlayRewardVideo and
 * ShowAdvertDialog launch the cached Intent with startActivityForResult and clear it, so each
 * cached ad is shown at most once. MainActivity must forward its activity results to
 * HandleActivityResult, which maps them to MainActivity callbacks and immediately requests the
 * next reward video.
 */
package com.galrotix.PLTMobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.galrotix.PLTMobile.extensions.GetRewardVideosParams;
import com.galrotix.PLTMobile.extensions.LaunchOfferWallParams;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.interstitial.SPInterstitialAdCloseReason;
import com.sponsorpay.publisher.interstitial.SPInterstitialRequestListener;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;
import java.util.Map;

public class Marketing implements SPInterstitialRequestListener, SPBrandEngageRequestListener
{
	private static final String C_MARKET_TAG = "Marketing";
	
	/**
	 * Static, so the cached Intents are shared by all instances; null means no ad is ready to
	 * show.
	 */
	private static Intent m_spBrandEngageActivity = null;
	private static Intent m_spInterstitialActivity = null;
	
	/**
	 * Each request code identifies which flow an activity result belongs to in
	 * HandleActivityResult, so the three values must stay distinct.
	 */
	private static final int INTERSTITIAL_REQUEST_CODE = 5678;
	private static final int REWARD_VIDEO_REQUEST_CODE = 1234;
	private static final int OFFERWALL_REQUEST_CODE = 879510;
	
	protected void onResume(MainActivity rMainActivity) 
	{
		try 
		{
			// SDK logging is enabled only in debug builds.
			if(MainActivity.GetInstance().C_DEBUG)
				SponsorPayLogger.enableLogging(true);
			
			SponsorPay.start("YOUR_SPONSORPAY_APP_ID", null, "YOUR_SPONSORPAY_SECURITY_TOKEN", rMainActivity);
		}
		catch (RuntimeException e) 
		{
			// A RuntimeException from SDK start is logged and swallowed, so the activity keeps
			// resuming.
			Log.d("SponsorPay", e.getLocalizedMessage());
		}
	}

	public void GetRewardVideos(GetRewardVideosParams rParams)
	{	
		// The returned Intent is not used; the outcome arrives through this object's brand engage
		// callbacks, which fill m_spBrandEngageActivity.
		SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
		
		Map<String, String> customSettings = new HashMap<String, String>();
		// The uid is sent as a custom parameter so rewards can be credited to that user.
		customSettings.put("uid", rParams.m_uid);
		SPBrandEngageClient.INSTANCE.setCustomParameters(customSettings);

		SponsorPayPublisher.getIntentForMBEActivity(MainActivity.GetInstance(), this);
	}
	
	public void PlayRewardVideo()
	{
		// With no cached video nothing happens and MainActivity is not notified.
		if(m_spBrandEngageActivity != null)
		{
			MainActivity.GetInstance().startActivityForResult(m_spBrandEngageActivity, REWARD_VIDEO_REQUEST_CODE);
			// Clearing the cache and reporting false prevents relaunching the same Intent until a
			// later request reports a new video.
			m_spBrandEngageActivity = null;
			MainActivity.GetInstance().OnGESPRewardVideosAvailable(false);	
		}
	}
	
	public void LaunchOfferWall(LaunchOfferWallParams rParams)
	{
		HashMap<String, String> customParameters = new HashMap<String, String>();
		customParameters.put("uid", rParams.m_uid);
		
		// The offer wall is opened directly, without waiting for an availability callback.
		Intent i = SponsorPayPublisher.getIntentForOfferWallActivity(MainActivity.GetInstance(), true, null, customParameters);
		MainActivity.GetInstance().startActivityForResult(i, OFFERWALL_REQUEST_CODE);
	}
	
	public void CheckInterstitialAvailable()
	{
		// Only requests an interstitial; onSPInterstitialAdAvailable or the error and
		// not-available callbacks report the outcome.
		SponsorPayPublisher.getIntentForInterstitialActivity(MainActivity.GetInstance(), this);
	}
	
	public void ShowAdvertDialog()
	{
		if(m_spInterstitialActivity != null)
		{
			MainActivity.GetInstance().startActivityForResult(m_spInterstitialActivity, INTERSTITIAL_REQUEST_CODE);
			m_spInterstitialActivity = null;
			MainActivity.GetInstance().OnGESPInterstitialDidShow();			
		}
		else
		{
			// When no interstitial is cached, the caller receives a hide notification at once
			// instead of a show.
			MainActivity.GetInstance().OnGESPInterstitialDidHide();
		}
	}
	
	// Result status passed on: 2 = finished, 1 = aborted, 0 = error
	public void HandleActivityResult(int requestCode, int resultCode, Intent data)
	{	
    	// For reward videos, RESULT_OK maps the status to 2, 1 or 0; any other status string sends
    	// nothing, yet the next video is still requested. A non-OK result always counts as aborted
    	// (1). Offer wall results always report 1 whatever the result code, and unknown request
    	// codes are ignored.
    	if (resultCode == Activity.RESULT_OK && requestCode == REWARD_VIDEO_REQUEST_CODE)
    	{ 	
    		String engagementResult = data.getStringExtra("ENGAGEMENT_STATUS");

    		if (engagementResult.equals("CLOSE_FINISHED"))
    		{
    			MainActivity.GetInstance().OnGESPActivityAdRewardVideoCoinsReceived(2);
    		}
    		else if (engagementResult.equals("CLOSE_ABORTED"))
    		{
    			MainActivity.GetInstance().OnGESPActivityAdRewardVideoCoinsReceived(1);
    		}
    		else if (engagementResult.equals("ERROR"))
    		{
    			MainActivity.GetInstance().OnGESPActivityAdRewardVideoCoinsReceived(0);
    		}
    		
    		//Initiating the next request
    		SponsorPayPublisher.getIntentForMBEActivity(MainActivity.GetInstance(), this); 
    	}
    	else if (resultCode != Activity.RESULT_OK && requestCode == REWARD_VIDEO_REQUEST_CODE)
    	{ 	
    		MainActivity.GetInstance().OnGESPActivityAdRewardVideoCoinsReceived(1);
    		
    		//Initiating the next request
    		SponsorPayPublisher.getIntentForMBEActivity(MainActivity.GetInstance(), this); 
    	}
    	else if (requestCode == OFFERWALL_REQUEST_CODE)
    	{ 	
    		MainActivity.GetInstance().OnGESPOfferWallFinished(1);
    	}
		else if (resultCode == Activity.RESULT_OK && requestCode == INTERSTITIAL_REQUEST_CODE)
		{
			// The close reason is only logged; MainActivity hears just that the interstitial was
			// hidden.
			SPInterstitialAdCloseReason reason = (SPInterstitialAdCloseReason) data
					.getSerializableExtra("AD_STATUS");
			
			Log.d(C_MARKET_TAG, "SPInterstitial closed with status - " + reason);
			MainActivity.GetInstance().OnGESPInterstitialDidHide();
		} 
		else if (resultCode != Activity.RESULT_OK && requestCode == INTERSTITIAL_REQUEST_CODE)
		{
			MainActivity.GetInstance().OnGESPInterstitialDidFail();
		}
	}
	
	/*
	 *  Callbacks. ---------------------------------------------------------------------
	 */
	
	//	SPInterstitialRequestListener.onSPInterstitialAdAvailable(Intent)
	@Override
	public void onSPInterstitialAdAvailable(Intent intent)
	{
		Log.d(C_MARKET_TAG, "SPInterstitial - intent available");
		
		// Caching the Intent lets ShowAdvertDialog launch it later; the flag tells MainActivity an
		// interstitial can be shown.
		m_spInterstitialActivity = intent;
		
		MainActivity.GetInstance().SetCanShowInterstitial(true);	
	}
	
	// 	SPInterstitialRequestListener.onSPInterstitialAdError(String)
	@Override
	public void onSPInterstitialAdError(String error)
	{
		Log.d(C_MARKET_TAG, "SPInterstitial - an error occurred:\n" + error);

		// On error or no offers the cache is cleared so ShowAdvertDialog reports a hide rather
		// than launching a stale Intent.
		m_spInterstitialActivity = null;
		
		MainActivity.GetInstance().SetCanShowInterstitial(false);
	}
	
	//	SPInterstitialRequestListener.onSPInterstitialAdNotAvailable()
	@Override
	public void onSPInterstitialAdNotAvailable()
	{
		Log.d(C_MARKET_TAG, "SPInterstitial - no offers for the moment");

		m_spInterstitialActivity = null;
		
		MainActivity.GetInstance().SetCanShowInterstitial(false);
	}

	//	SPBrandEngageRequestListener.onSPBrandEngageError(String)
	@Override
	public void onSPBrandEngageError(String error)
	{
		Log.d(C_MARKET_TAG, "SPBrandEngage - an error occurred:\n" + error);
		
		// Both failure callbacks clear the cached video and report it unavailable, matching the
		// state PlayRewardVideo leaves behind.
		m_spBrandEngageActivity = null;
		
		MainActivity.GetInstance().OnGESPRewardVideosAvailable(false);
	}

	//	SPBrandEngageRequestListener.onSPBrandEngageOffersAvailable(Intent)
	@Override
	public void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity)
	{
		Log.d(C_MARKET_TAG, "SPBrandEngage - intent available");
		
		// The cached Intent is what PlayRewardVideo launches; reporting true lets MainActivity
		// offer the video.
		m_spBrandEngageActivity = spBrandEngageActivity;
		
		MainActivity.GetInstance().OnGESPRewardVideosAvailable(true);
	}

	//	SPBrandEngageRequestListener.onSPBrandEngageOffersNotAvailable()
	@Override
	public void onSPBrandEngageOffersNotAvailable()
	{
		Log.d(C_MARKET_TAG, "SPBrandEngage - no offers for the moment");
		
		m_spBrandEngageActivity = null;
		
		MainActivity.GetInstance().OnGESPRewardVideosAvailable(false);
	}
}
