/*
 * Static calls for interstitials, advert dialogs, offer walls and reward videos, each queued as a
 * Message to MainActivity's main thread handler, so none returns a result or waits. Calls without
 * arguments set obj to a path-like string naming the call. LaunchOfferWall and GetRewardVideos put
 * a parameter object carrying the uid in obj instead, so for those two the type of obj marks the
 * call.
 */
package com.galrotix.PLTMobile.extensions;

import android.os.Message;

import com.galrotix.PLTMobile.MainActivity;

public class CCEveryplayUtils {
	public static void CheckInterstitialAvailable(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCEveryplayUtils/CheckInterstitialAvailable";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void ShowAdvertDialog(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCEveryplayUtils/ShowAdvertDialog";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void LaunchOfferWall(String uid){
		Message msg = Message.obtain();
		msg.obj = new LaunchOfferWallParams(uid);
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void GetRewardVideos(String uid){
		Message msg = Message.obtain();
		msg.obj = new GetRewardVideosParams(uid);
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void PlayRewardVideo(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCEveryplayUtils/PlayRewardVideo";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}

}
