/*
 * Static Facebook calls for login, logout, friends, notifications, Open Graph, request dialogs and
 * sharing, each queued as a Message to MainActivity's main thread handler and returning before the
 * work runs. Calls without arguments set obj to a path-like string naming the call. Calls with
 * arguments put a CCFB parameter object in obj instead, while FB_login passes its flag in arg1.
 * The token, app ID and expiration getters call MainActivity directly on the caller's thread.
 */
package com.galrotix.PLTMobile.extensions;

import android.os.Message;

import com.galrotix.PLTMobile.MainActivity;

public class CCFacebookKit{
	public static void FB_login(boolean fAllowUI){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_login";
		// The boolean becomes 1 or 0 because Message.arg1 is an int.
		msg.arg1 = fAllowUI?1:0;
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void FB_logout(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_logout";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void FB_requestFacebookFriends(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_requestFacebookFriends";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void FB_checkIncomingNotification(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCFacebookKit/FB_checkIncomingNotification";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void FB_openGraphApi(String apiName){
		Message msg = Message.obtain();
		msg.obj = new CCFBOpenGraphApiParam(apiName);
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	
	public static void FB_sendRequestDialog(String message, String data, String toUser, String title){
		Message msg = Message.obtain();
		msg.obj = new CCFBRequestParam(message, data, toUser, title);
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	
	public static String FB_accessToken(){
		return MainActivity.GetInstance().FB_accessToken();
	}
	public static String FB_appID(){
		return MainActivity.GetInstance().FB_appID();
	}
	public static int FB_expirationDate(){
		return MainActivity.GetInstance().FB_expirationDate();
	}
	public static void FB_share(String title, String description, String imgURL){
		Message msg = Message.obtain();
		msg.obj = new CCFBShareParam(title,description,imgURL);
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}		
}
