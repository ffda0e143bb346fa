/*
 * Routes each message posted to this handler's Looper to the code that must run on that thread,
 * choosing the target by the runtime type of the message's obj field. The first matching type
 * wins, and an obj that matches none (including null) is dropped without effect. String objs are
 * command names compared by exact equality; their extra arguments come from arg1 or the message's
 * Bundle. Most branches forward to the MainActivity singleton or to the Marketing, Bluetooth and
 * sign-in helpers it returns, while video, web view and alert objects carry their own work and are
 * called back directly.
 */
package com.galrotix.PLTMobile;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrotix.PLTMobile.extensions.CCFBOpenGraphApiParam;
import com.galrotix.PLTMobile.extensions.CCFBRequestParam;
import com.galrotix.PLTMobile.extensions.CCFBShareParam;
import com.galrotix.PLTMobile.extensions.CCVideoPlayer;
import com.galrotix.PLTMobile.extensions.CCWebView;
import com.galrotix.PLTMobile.extensions.GetRewardVideosParams;
import com.galrotix.PLTMobile.extensions.LaunchOfferWallParams;
import com.galrotix.PLTMobile.extensions.PlatformAlertView;
import com.galrotix.PLTMobile.extensions.PlayEffectParams;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Stateless dispatcher: every piece of work comes from the message itself, so one instance can
 * serve any number of senders.
 */
public class MainThreadHandler extends Handler
{
	/**
	 * The Looper given here decides which thread handleMessage runs on, so view and media calls
	 * below are only valid if it belongs to the UI thread.
	 */
	public MainThreadHandler( Looper rLooper )
	{
		super(rLooper);
	}
	
	@Override
	public void handleMessage(Message rMessage)
	{
        // Order of these instanceof checks matters only if a class extends another listed class; a
        // subclass placed after its parent would never be reached.
        if (rMessage.obj instanceof PlayEffectParams)
        {
	        PlayEffectParams params = (PlayEffectParams)rMessage.obj;
	        
	        // Preloading before playing ensures the effect is loaded when playEffect runs; the
	        // volume applies to all effects, not just this one, and false plays it once without
	        // looping.
	        Cocos2dxHelper.preloadEffect(params.m_sound);
	        
	        Cocos2dxHelper.setEffectsVolume(params.m_volume);
	        Cocos2dxHelper.playEffect(params.m_sound, false);
        }
        else if (rMessage.obj instanceof CCVideoPlayer)
        {
	        CCVideoPlayer rVideoPlayer = (CCVideoPlayer)rMessage.obj;

	        // Only the play and set-invisible actions do anything; any other action value falls to
	        // the default and is ignored.
	        switch(rVideoPlayer.actionInMaintThread)
	        {
	        case aimtPlay:
		        rVideoPlayer.createMediaPlayerInMainThread();
		        break;
	            
	        case aimtSetInvisible:
	        	rVideoPlayer.setVideoViewInvisible();
		        break;
	        default:
	        	break;
	        }
        }
        else if (rMessage.obj instanceof String)
        {
        	String type = (String)rMessage.obj;
			
			// Commands are matched by exact string equality, so a misspelled or unknown command
			// string is silently ignored.
			if (type.equals("com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_login"))
			{
				// Only arg1 == 1 allows SSO; 0, 2 or any other value sends false.
				boolean allowFacebookSSO = rMessage.arg1 == 1;
				
				MainActivity.GetInstance().FB_login(allowFacebookSSO);
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_logout"))
			{
				MainActivity.GetInstance().FB_Logout();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_requestFacebookFriends"))
			{
				
				MainActivity.GetInstance().FB_requestFacebookFriends();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_checkIncomingNotification"))
			{				
				MainActivity.GetInstance().FB_checkIncomingNotification();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCPlatformUtils/OnApplicationInitialized"))
			{
				MainActivity.GetInstance().OnApplicationInitialized();
			}
            else if (type.equals("com/galrotix/PLTMobile/extensions/CCPlatformUtils/OnSceneLoaded"))
            {
                // The sender puts the scene index in arg1 rather than in the Bundle.
                int nSceneTypeIndex = rMessage.arg1;
                MainActivity.GetInstance().OnSceneLoaded(nSceneTypeIndex);
            }
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCPlatformUtils/LoginIntoGooglePlus"))
			{
				GooglePlusSolver googlePlusSolver = MainActivity.GetInstance().GetGooglePlusSolver();
				// Login shows an error when no sign-in helper exists, whereas logout and silent
				// authentication below simply do nothing in that case.
				if (googlePlusSolver != null)
               		googlePlusSolver.Login();
				else
					GooglePlusSolver.ShowErrorMessage();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCPlatformUtils/LogoutFromGooglePlus"))
			{
				GooglePlusSolver googlePlusSolver = MainActivity.GetInstance().GetGooglePlusSolver();
				if (googlePlusSolver != null)
					googlePlusSolver.Logout();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCPlatformUtils/TryGooglePlusSilentAuthentication"))
			{
				GooglePlusSolver googlePlusSolver = MainActivity.GetInstance().GetGooglePlusSolver();
				if (googlePlusSolver != null)
				{
					// Bundle.getString returns null for a missing key, so absent token or account
					// name values arrive as null.
					String strAccessToken = rMessage.getData().getString("access_token");
					String strAccountName = rMessage.getData().getString("account_name");
	
					googlePlusSolver.TryGooglePlusSilentAuthentication(strAccessToken, strAccountName);
				}
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCPlatformUtils/SendTag"))
			{
				// Tag key and value travel in the Bundle because arg1 and arg2 only hold integers.
				String strKey = rMessage.getData().getString("key");
				String strValue = rMessage.getData().getString("value");

				MainActivity.GetInstance().SendTag(strKey, strValue);
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCBluetoothUtils/ConnectToPeer"))
			{
				// The peer address comes from the Bundle under "macAddress"; GetBluetoothManager
				// is not null-checked here, unlike the sign-in helper above.
				String strMacAddress = rMessage.getData().getString("macAddress");
				MainActivity.GetInstance().GetBluetoothManager().BT_ConnectToPeer(strMacAddress);
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCBluetoothUtils/SendData"))
			{
				String sData = rMessage.getData().getString("data");
				MainActivity.GetInstance().GetBluetoothManager().BT_SendData(sData);
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCBluetoothUtils/StopSession"))
			{
				MainActivity.GetInstance().GetBluetoothManager().BT_StopSession();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCEveryplayUtils/PlayRewardVideo"))
			{
				// These three commands reach Marketing, where PlayRewardVideo and ShowAdvertDialog
				// only launch an ad if one was cached by an earlier availability callback.
				MainActivity.GetInstance().GetMarketing().PlayRewardVideo();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCEveryplayUtils/ShowAdvertDialog"))
			{
				MainActivity.GetInstance().GetMarketing().ShowAdvertDialog();
			}
			else if (type.equals("com/galrotix/PLTMobile/extensions/CCEveryplayUtils/CheckInterstitialAvailable"))
			{
				MainActivity.GetInstance().GetMarketing().CheckInterstitialAvailable();
			}
        }
        else if (rMessage.obj instanceof CCFBRequestParam)
        {
	        final CCFBRequestParam rCCFBRequestParam = (CCFBRequestParam)rMessage.obj;
	        
            // The request fields are passed in the order message, data, recipient, title expected
            // by FB_sendRequestDialog.
            MainActivity.GetInstance().FB_sendRequestDialog(
	        		rCCFBRequestParam.m_Message, 
	        		rCCFBRequestParam.m_Data, 
	        		rCCFBRequestParam.m_ToUser,
	        		rCCFBRequestParam.m_Title);
        }
        else if (rMessage.obj instanceof CCFBOpenGraphApiParam)
        {
	        final CCFBOpenGraphApiParam rCCFBOpenGraphApiParam = (CCFBOpenGraphApiParam)rMessage.obj;
	        MainActivity.GetInstance().FB_openGraphApi(rCCFBOpenGraphApiParam.m_ApiName);
        }
        else if (rMessage.obj instanceof CCWebView)
        {
	        CCWebView rCCWebView = (CCWebView)rMessage.obj;
	        
	        // The what field selects the web view operation: 1 adds and loads, 2 sets visibility
	        // from arg1, 3 clears the page, 4 releases; any other value does nothing.
	        if (rMessage.what == 1)
	        	rCCWebView.addViewToScreenInMainThreadAndLoadRequest();
	        else if (rMessage.what == 2)
	        	rCCWebView.setWebViewVisibility(rMessage.arg1);
	        else if (rMessage.what == 3)
	        	rCCWebView.clearPageInMainThread();
	        else if (rMessage.what == 4)
	        	rCCWebView.releaseInMainThread();
        }
        else if (rMessage.obj instanceof MakeAndroidPurchaseMsg)
        {
        	// Purchase, product query and validation messages are handed over whole, so
        	// MainActivity reads their fields itself.
        	MainActivity.GetInstance().MakeAndroidPurchase((MakeAndroidPurchaseMsg)rMessage.obj);
        }
        else if (rMessage.obj instanceof GetInAppProductIdMsg)
        {
        	MainActivity.GetInstance().GetInAppProducts((GetInAppProductIdMsg)rMessage.obj);
        }
        else if (rMessage.obj instanceof AndroidPurchaseValidatedMsg)
        {
        	MainActivity.GetInstance().PurchaseValidated((AndroidPurchaseValidatedMsg)rMessage.obj);
        }
        else if (rMessage.obj instanceof PlatformAlertView.AlertViewMessage)
        {
        	PlatformAlertView.AlertViewMessage alertViewMsg = (PlatformAlertView.AlertViewMessage)rMessage.obj;
        	
        	// Only the show operation is handled; other operations reach the default branch and
        	// are ignored.
        	switch (alertViewMsg._operationInMainThread)
        	{
        	case avoimtShow:
        		alertViewMsg._alertViewObject.showInMainThread();
        		break;
        	default:
        		break;
        	}
        }
        else if (rMessage.obj instanceof GetRewardVideosParams)
        {
        	// Reward-video and offer-wall parameter objects are forwarded unchanged to Marketing.
        	MainActivity.GetInstance().GetMarketing().GetRewardVideos((GetRewardVideosParams)rMessage.obj);
        }
        else if (rMessage.obj instanceof LaunchOfferWallParams)
        {
        	MainActivity.GetInstance().GetMarketing().LaunchOfferWall((LaunchOfferWallParams)rMessage.obj);
        }
        else if (rMessage.obj instanceof CCFBShareParam)
        {        	
            CCFBShareParam rCCFBShareParam = (CCFBShareParam)rMessage.obj;
            // Share arguments are passed as title, description, image URL.
            MainActivity.GetInstance().FB_share(
                    rCCFBShareParam.m_title,
                    rCCFBShareParam.m_description,
                    rCCFBShareParam.m_imgURL);
        }
	}
}
