/*
 * Exposes Bluetooth session calls as static methods. StartSession and the two getters call
 * MainActivity's Bluetooth manager directly on the caller's thread and return its answer.
 * StopSession, ConnectToPeer and SendData instead queue a Message to MainActivity's main thread
 * handler, with obj set to a path-like string naming the call, and return before that work runs.
 */
package com.galrotix.PLTMobile.extensions;

import android.os.Bundle;
import android.os.Message;

import com.galrotix.PLTMobile.MainActivity;

public class CCBluetoothUtils {
	public static boolean StartSession(){
		return MainActivity.GetInstance().GetBluetoothManager().BT_StartSession();
	}
	public static void StopSession(){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCBluetoothUtils/StopSession";
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static void ConnectToPeer(String macAddress){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCBluetoothUtils/ConnectToPeer";
		
		Bundle b = new Bundle();
		// The address travels in the message's data Bundle under the key "macAddress", kept apart
		// from the string tag in obj.
		b.putString("macAddress", macAddress);
		
		msg.setData(b);
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
	public static String GetDeviceName(){
		return MainActivity.GetInstance().GetBluetoothManager().BT_GetDeviceName();
	}
	public static String GetMacAddress(){
		return MainActivity.GetInstance().GetBluetoothManager().BT_GetMacAddress();
	}
	public static void SendData(String sData){
		Message msg = Message.obtain();
		msg.obj = "com/galrotix/PLTMobile/extensions/CCBluetoothUtils/SendData";
	
		Bundle b = new Bundle();
		b.putString("data", sData);
		
		msg.setData(b);
		MainActivity.GetMainThreadHandler().sendMessage(msg);
	}
}
