/*
 * Builds an alert dialog whose buttons appear as a list, and reports the index of the chosen
 * button to native code along with the stored id. show can be called from any thread: it wraps
 * this object in an AlertViewMessage and posts it to the main-thread handler. showInMainThread
 * builds the dialog on its first call and shows it. The cancel title starts at index 0, and
 * addButton inserts other titles at chosen positions; this must happen before the first show.
 */
package com.galrotix.PLTMobile.extensions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotix.PLTMobile.MainActivity;

import java.util.ArrayList;

public class PlatformAlertView {
	
	 public enum AlertViewOperationInMainThread{avoimtShow,};
		
		/**
		 * Inner message payload naming the alert and the main-thread operation; show fills only
		 * the alert and operation fields.
		 */
		public class AlertViewMessage { 
			public PlatformAlertView  _alertViewObject; 
			public AlertViewOperationInMainThread _operationInMainThread; 
			public String _title; 
			public String _message; 
			public int _buttonPosition; 
			public String _buttonTitle; 
		}

		private static native void onButtonClicked(int pointer, int which);

		
	 boolean _initialized = false;
	 String _title = "";
	 String _message = "";
	 /**
	  * Button titles in display order; a title's list index is the value passed to
	  * onButtonClicked.
	  */
	 ArrayList<String> _buttons = new ArrayList<String>(); 
	 int _cppID = 0;
	 AlertDialog _alertDialog;

	 
	 public PlatformAlertView(int cppId, String title, String message, String cancelButtonTitle){
		  _cppID = cppId;
	      _title = title;
	      _message = message;
	      _buttons.add(cancelButtonTitle);
	 }
	 
	 
	 public void show(){
			AlertViewMessage alertViewMessage=new AlertViewMessage();
			alertViewMessage._operationInMainThread=AlertViewOperationInMainThread.avoimtShow;
			alertViewMessage._alertViewObject=this;
		 	Message msg = Message.obtain();
	        msg.obj = alertViewMessage;
	        MainActivity.GetMainThreadHandler().sendMessage(msg);

	 }
	 
	 /**
	  * Inserts at position and shifts the later titles; position must be from 0 to the current
	  * count or ArrayList throws. Example: with ["Cancel"], addButton("OK", 0) gives
	  * ["OK","Cancel"], so OK reports 0 and Cancel reports 1.
	  */
	 public void addButton(String title,int position){
	     _buttons.add(position, title);
	 }


	/**
	 Runs on the main thread; builds the dialog once and shows it.
	*/
	public void  showInMainThread (){
		
		 // The dialog is built only once, so titles added after the first show do not appear.
		 if (!_initialized)
		    {			 
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getContext());
		       
		        LinearLayout layout = new LinearLayout(MainActivity.getContext());
		        layout.setOrientation(LinearLayout.VERTICAL);
		        int padding_in_dp = 16;
		        final float scale = MainActivity.getContext().getResources().getDisplayMetrics().density;
		        // Converts 16 dp to pixels, rounding to nearest: at density 2.0 this is 32.5,
		        // which the int cast truncates to 32.
		        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		        layout.setPadding(padding_in_px,padding_in_px,padding_in_px,padding_in_px);
		    	LinearLayout.LayoutParams params=new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		        TextView title = new TextView(MainActivity.getContext());
		        title.setTextAppearance(MainActivity.getContext(), android.R.style.TextAppearance_DialogWindowTitle);
		        title.setText(_title);
		        layout.addView(title,  params);

		        TextView message = new TextView(MainActivity.getContext());
		        message.setTextAppearance(MainActivity.getContext(), android.R.style.TextAppearance_DialogWindowTitle);
		        message.setText(_message);
		        layout.addView(message,  params);
		        alertDialogBuilder.setCustomTitle(layout);
		        
		        alertDialogBuilder.setItems(_buttons.toArray(new CharSequence[_buttons.size()]),
		                             new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {						
						// which is the list index of the tapped title in _buttons.
						onButtonClicked(_cppID, which);
						_alertDialog.dismiss();
					}
				});
		        
		        _alertDialog = alertDialogBuilder.create();
		        // Taps outside the dialog do not close it.
		        _alertDialog.setCanceledOnTouchOutside(false);
		        
		        _initialized = true;
		    }
		    
		    _alertDialog.show();

	}

	
	
	
	
}
