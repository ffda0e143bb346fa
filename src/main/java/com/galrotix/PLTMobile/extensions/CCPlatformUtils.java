/*
 * Answers the native side's platform queries and forwards its requests. Version, language, bundle,
 * carrier and device queries read Android system APIs on the caller's thread and return strings or
 * booleans. RemoveFiles deletes files directly, and openURL starts a view intent. The other calls
 * queue a Message to MainActivity's main thread handler. For most of them obj is a path-like
 * string naming the call, with arguments in a Bundle or arg1; PlayEffect puts a parameter object
 * in obj.
 */
package com.galrotix.PLTMobile.extensions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galrotix.PLTMobile.MainActivity;

import java.io.File;
import java.util.Locale;

public class CCPlatformUtils {
	public static String GetSystemVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	public static String GetLanguage() {
		return Locale.getDefault().getLanguage();
	}
	public static String GetBundleDisplayName() {
		// The dot is escaped because split takes a regex; the last segment is returned, for
		// example "com.example.Game" gives "Game".
		String[] packageNames = MainActivity.getContext().getPackageName().split("\\.");
		return packageNames[packageNames.length - 1];
	}
	public static String GetBundleVersion() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = MainActivity.getContext().getPackageManager().getPackageInfo(MainActivity.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to "100" if the app's own package cannot be found, so callers always get
			// a number string.
			return "100";
		}
		return String.valueOf(packageInfo.versionCode);
	}
	
	/**
	 * The result is true only if the package manager can find the package.
	 */
	public static boolean appInstalledOrNot(String packageName) {
	    PackageManager pm = MainActivity.getContext().getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}
	public static String GetBundleShortVersionString() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = MainActivity.getContext().getPackageManager().getPackageInfo(MainActivity.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to "1.0.0" when the package lookup fails.
			return "1.0.0";
		}
		
		return packageInfo.versionName;
	}
	public static String GetCarrierName() {
		TelephonyManager manager = (TelephonyManager)MainActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    return manager.getNetworkOperatorName();
	}
	public static String GetDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
	    String model = android.os.Build.MODEL;
	    // The check is case-sensitive. For example, manufacturer "acme" with model "X1" gives
	    // "Acme X1", while model "acme X1" gives "Acme X1" without repeating the maker.
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	public static String ToUpper(String inText) {
		// Uses the default locale's case rules, so results can differ between locales.
		return inText.toUpperCase();
		
	}
	private static String capitalize(String s) {
	    // Null or empty gives "". An uppercase first letter leaves the string unchanged; otherwise
	    // only the first character is raised, for example "acme" to "Acme".
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	public static void OnApplicationInitialized(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCPlatformUtils/OnApplicationInitialized";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	
	public static void LoginIntoGooglePlus(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCPlatformUtils/LoginIntoGooglePlus";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	
	public static void LogoutFromGooglePlus(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCPlatformUtils/LogoutFromGooglePlus";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	
	public static void TryGooglePlusSilentAuthentication(String accessToken, String accountName){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCPlatformUtils/TryGooglePlusSilentAuthentication";
		
		Bundle bundleInfo = new Bundle();
		bundleInfo.putString("access_token", accessToken);
	    bundleInfo.putString("account_name", accountName);
		msg.setData(bundleInfo);
		
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	
	public static void SendTag(String key, String value){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCPlatformUtils/SendTag";
		
		Bundle bundleInfo = new Bundle();
		bundleInfo.putString("key", key);
		bundleInfo.putString("value", value);
		msg.setData(bundleInfo);
		
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
		
	public static void RemoveFiles(String parentFolder, boolean bRecursive){
		// Only the contents are removed; parentFolder itself is kept even when it ends up empty.
		RemoveFilesInternal(parentFolder, bRecursive);
	}
	
	public static void openURL(String url){
		// ACTION_VIEW lets the system pick an activity for the URL's scheme.
		Intent i = new Intent(Intent.ACTION_VIEW); 
		i.setData(Uri.parse(url));
		MainActivity.getContext().startActivity(i); 
	}
	
	private static void RemoveFilesInternal(String absParentFolderPath, boolean bRecursive){
		// A path that is not a directory, or that cannot be listed, deletes nothing. Any exception
		// ends the pass and is logged only when C_DEBUG is set.
		try {
				File directory = new File(absParentFolderPath);
				
 				if(directory.isDirectory()) {
 					File files[] = directory.listFiles();
 					
					//delete the files and subdirectories under the directory
 					if(files != null){
 						for(int i=0; i<files.length; i++) {
 							File f = files[i];
 							if(f.isDirectory()) {
 								// Subdirectories are kept unless recursive. They are emptied first
 								// because File.delete fails on a non-empty directory.
 								if(!bRecursive) continue;
 								// Recurses through the public RemoveFiles, so the emptied
 								// subdirectory then falls through to the delete below.
 								RemoveFiles(f.getAbsolutePath(),bRecursive);
 							}
 							// A failed delete is neither retried nor reported beyond the debug
 							// log, and the loop moves on to the next entry.
 							boolean bRes = f.delete();
 							if(MainActivity.GetInstance().C_DEBUG){
 								Log.i("PlatformUtils", "Delete file: "+f.getAbsolutePath()+" "+bRes);
 							}
 						}
 					}
 				}
			}
			catch (Exception ex){
				if(MainActivity.GetInstance().C_DEBUG){
					Log.e("PlatformUtils", ex.getMessage());
				}
			} 	
	}
	
	public static void OnSceneLoaded(int sceneType){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCPlatformUtils/OnSceneLoaded";
		// The scene type rides in arg1, so no Bundle is needed.
		msg.arg1 = sceneType;
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	
	public static void PlayEffect(String sound, float volume){
		Message msg = Message.obtain();
		// Sound and volume travel in a PlayEffectParams object rather than with a string tag.
		msg.obj = new PlayEffectParams(sound, volume);
		MainActivity.GetMainThreadHandler().sendMessage(msg);		
	}
	
}
