/*
 * Shows a web page in a WebView overlaid at a given rectangle, and lets native code decide which
 * link loads to intercept. Public methods that other threads call only post this object to the
 * main-thread handler with a what code: 1 load, 2 visibility with arg1, 3 clear, 4 release. The
 * methods that touch the WebView directly must run on the main thread. setUrl and setWebViewFrame
 * just store the URL and frame for the next load. If building or loading the view throws, the URL
 * is opened outside the app and native popups are hidden instead.
 */
package com.galrotix.PLTMobile.extensions;

import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrotix.PLTMobile.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CCWebView  {
	
	 //native impl
	private static native boolean shouldOverrideUrlLoading(int obj_ptr, String url);
    private static native void popupsHide();

	
	WebView webView;
	/**
	 * Set by setWebViewFrame and cleared only when an existing view is re-added at the new frame
	 * during a load.
	 */
	boolean updatePosition;
	int x,y,width,height;
	/**
	 * Built by setUrl; null until that has been called.
	 */
	String encodedUrl ;
	
	int cObjectId;
	public CCWebView(int cObject){
		this.cObjectId=cObject;
		encodedUrl=null;
		updatePosition=false;

	      }

	/**
	 * The first call creates and configures the view and adds it at the stored frame. Later calls
	 * blank the old page, move the view if the frame changed and make it visible. Both paths then
	 * load encodedUrl.
	 */
	public void addViewToScreenInMainThreadAndLoadRequest(){
		try {
		
				
			if(webView==null){
		
				webView= new WebView(MainActivity.getContext());	
		
				webView.setWebViewClient(new WebViewClient() {
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Native code decides; returning true stops the WebView from loading the
						// link itself.
						return CCWebView.shouldOverrideUrlLoading(cObjectId,url);
					}
				});
				
				
				//below is to get the back key to choose back command in android
		        webView.setOnKeyListener(new View.OnKeyListener() {

		            @Override
		            public boolean onKey(View v, int keyCode, KeyEvent event) {
		                //This is the filter
		                if (event.getAction() != KeyEvent.ACTION_DOWN)
		                    return false;
		                
		                WebView webView = (WebView) v;

		                // Back is consumed and forwarded to the Cocos2d-x GL view only when the
		                // page has history; otherwise returning false lets the key go on to other
		                // handlers.
		                switch (keyCode) {
		                case KeyEvent.KEYCODE_BACK:
		                    if (webView.canGoBack()) {
		                    	Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
		                        return true;
		                    }
		                    break;

		               
		                }

		                return false;
		            }
		        });
		               
				
				 clearPageInMainThread();
				 webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				 WebSettings webSettings = webView.getSettings();
			        webSettings.setJavaScriptEnabled(true);
			        MainActivity.addViewOnPos(webView, x, y, width, height);
			        
			        		
			}
			else{
				  clearPageInMainThread();
				// The view is removed from its current parent before it is added again, because a
				// view can have only one parent.
				if(updatePosition==true){
					updatePosition=false;
					((ViewGroup)webView.getParent()).removeView(webView);
					MainActivity.addViewOnPos(webView, x, y, width, height);
				}
				webView.setVisibility(WebView.VISIBLE);
			}
			webView.loadUrl(encodedUrl);
			
		} catch (Exception e) {
			// Any failure drops the view reference, opens the URL outside the app and queues
			// popupsHide to run on the GL view's thread.
			System.out.println("Web view cant create - error catch and handled as open url in new intent");
			e.printStackTrace();
			webView=null;
			CCPlatformUtils.openURL(encodedUrl);
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable(){
				@Override
				public void run() {
					popupsHide();
				}
			});
		}

		
	}
	
	public void release(){
		Message msg = Message.obtain();
        msg.obj = this;
        msg.what=4;
        MainActivity.GetMainThreadHandler().sendMessage(msg);
		
	}
	public void releaseInMainThread(){
		// Does nothing when there is no view or it is not attached to a parent.
		if ((webView==null)  || (webView.getParent()==null)) return;
		((ViewGroup)webView.getParent()).removeView(webView);
		webView.destroy();
			
		webView=null;
		
	}
	
	public void loadWebRequest( ) {
       
        Message msg = Message.obtain();
        msg.obj = this;
        msg.what=1;
        MainActivity.GetMainThreadHandler().sendMessage(msg);
           
    } 
	
	/**
	 * Appends a query string in which each key and value is URL-encoded as UTF-8; values needs at
	 * least keys.length entries. Example: url "page", keys {"a","b"} and values {"x y","1"} give
	 * "page?a=x+y&b=1", and with no keys the result is "page?".
	 */
	public void setUrl(String url, String[] keys, String[] values){
		
		String urlResultString;
		urlResultString=url;
		urlResultString+="?";
		for(int i=0;i<keys.length;i++){
		    if(i!=0){
		    	urlResultString+="&";
		    }
		    try {
		        // key value pairs added to URL-escaped string
		    	urlResultString+=URLEncoder.encode(keys[i], "UTF-8");
		        urlResultString+="=";
		        urlResultString+=URLEncoder.encode(values[i], "UTF-8");
		    } catch (UnsupportedEncodingException e1) {
		        Log.e("CCWebView", e1.getMessage());
		    }
		}

		encodedUrl=urlResultString;
		System.out.println(encodedUrl); 
	
	}
	
	/**
	 * Only records the frame; it takes effect on the next load run on the main thread.
	 */
	public void setWebViewFrame(int x, int y, int width, int height){
		updatePosition=true;
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}
	
	/**
	 * Runs on the main thread. 1 shows the view; any other value blanks the page first and then
	 * hides the view, so the old page is gone when it is shown again.
	 */
	public void setWebViewVisibility(int visible){
		if (webView!=null){
			if (visible== 1){
				System.out.println("Visible set as visible");
				webView.setVisibility( WebView.VISIBLE);
			}
			else{
				System.out.println("Visible set as INvisible");
				clearPageInMainThread();
				webView.setVisibility(WebView.INVISIBLE);
			}
		}
	}

	public void setVisible(boolean visible){
		Message msg = Message.obtain();
        msg.obj = this;
        msg.what=2;
        // arg1 carries 1 for visible and 0 for hidden, which matches the check in
        // setWebViewVisibility.
        msg.arg1=visible==true?1:0;
        MainActivity.GetMainThreadHandler().sendMessage(msg);
		
		
	}
	

	
	public void clearPage(){
		Message msg = Message.obtain();
        msg.obj = this;
        msg.what=3;
        MainActivity.GetMainThreadHandler().sendMessage(msg);

	}

	public void clearPageInMainThread(){
		if (webView!=null){
			// Replaces the current page with an empty HTML document without removing the view.
			webView.loadData("<html><head></head><body></body></html>", "text/html", "UTF-8");
		
		}
	} 
	
}
