/*
 * Plays a video from the app's assets in a SurfaceView placed at a given screen rectangle, and
 * reports start, finish and taps to native code through the stored object id. Callers on any
 * thread use playMediaPlayer or stopPlayerPlaying. These store their arguments in fields, set
 * actionInMaintThread to the wanted action and post this object to the main-thread handler.
 * createMediaPlayerInMainThread and setVideoViewInvisible then do the player and view work on the
 * main thread. Preparation runs at once if the surface already exists, otherwise from
 * surfaceCreated, and onPrepared starts playback.
 */
package com.galrotix.PLTMobile.extensions;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galrotix.PLTMobile.MainActivity;

import java.io.IOException;

public class CCVideoPlayer implements SurfaceHolder.Callback,MediaPlayer.OnPreparedListener{

	    /**
	     * Created lazily on the main thread and reused across plays; only release sets it back to
	     * null.
	     */
	    MediaPlayer mp=null;
	    SurfaceView surfaceView = null;
	    
	    private static native void onPlayerMovieStartsPlaying(int pointer);
	    private static native void onClickOnPlayer(int pointer);
    
	    private static native void onPlayerMovieFinished(int pointer);
	    /**
	     * Passed to every native callback so native code can find its matching object.
	     */
	    int cObjectId;
	    /**
	     * Set by surfaceCreated and cleared by surfaceDestroyed; createMediaPlayerInMainThread
	     * prepares only while it is true, because otherwise surfaceCreated does the preparing.
	     */
	    boolean surfaceExists;
	
	
	 enum PlayerActionOnTouch {paotNothing,paotPause,paotStop};
	    PlayerActionOnTouch actionOnTouch;
	    
		String fileName;
		int x, y, width, height;
		boolean forceStart, autoRepeat;
	public CCVideoPlayer(int cObjectId){
		this.cObjectId=cObjectId;
		surfaceExists=false;
	} 
	
	/**
	 * stop followed by reset returns the player to its idle state, so a later play can give it a
	 * new data source; hiding the view is left to the main thread through the posted message.
	 */
	public void stopPlayerPlaying(){
		if(surfaceView!=null){
			System.out.println("Calling stop Playback");
			mp.stop();
			mp.reset();
			actionInMaintThread=ActionInMainThread.aimtSetInvisible;
	        Message msg = Message.obtain(); // Creates an new Message instance
	        msg.obj = this; // Put this player into Message, into "obj" field.
	        MainActivity.GetMainThreadHandler().sendMessage(msg); //Send the message
		}
	} 
	
	public void setVideoViewInvisible(){
		
		surfaceView.setVisibility(SurfaceView.INVISIBLE);
	}
	
	public void release(){
		if (mp!=null){
			mp.stop();
	        mp.release();
	        // A released player can't be used again; the next play creates a new one.
	        mp=null;
			// Sent here as well as from the completion listener, so native code hears of the end
			// whether the movie ran out or was released.
			onPlayerMovieFinished(cObjectId);
			MainActivity.removeView(surfaceView);
			
			surfaceView=null;
		}
	}
	public boolean getIsPlaying(){
		if (mp!=null){
			return mp.isPlaying();
		}
		return false;
	}
		public enum ActionInMainThread{aimtPlay,aimtSetInvisible};
		public ActionInMainThread actionInMaintThread;
	
	
	/**
	 * Must run on the main thread because it creates and positions views. A second call resets the
	 * existing player and keeps the existing SurfaceView, so only the data source, looping flag
	 * and visibility change.
	 */
	public void createMediaPlayerInMainThread(){
		if (mp==null){
		 mp = new MediaPlayer();
	        mp.setOnPreparedListener(this);
	        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				public void onCompletion(MediaPlayer mp1) {
					onPlayerMovieFinished(cObjectId);	
					
				}});
		}
		else{
			mp.reset();
		}
		
		  try {
			// The asset path is a fixed folder plus the name given to playMediaPlayer; if opening
			// fails the error is only printed and the player gets no data source.
			AssetFileDescriptor afd = MainActivity.getContext().getAssets().openFd("Graphics/default/"+fileName);
				
					mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
					// The player keeps its own copy of the descriptor.
					afd.close();
					
						        
		    } catch (IOException e1) {
		        e1.printStackTrace();
		    }
		 if(this.surfaceView ==null){
		        this.surfaceView  = new SurfaceView (MainActivity.getContext());
		        surfaceView .getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		        surfaceView .getHolder().addCallback(this);
							
		      	
				 // Placement happens only when the view is first created, so later plays with new
				 // coordinates do not move it.
				 MainActivity.addViewOnPos(surfaceView , this.x, this.y, this.width, this.height);
				 surfaceView.bringToFront();
			 // Puts the video surface above the rest of the window so other views do not cover it.
			 surfaceView.setZOrderOnTop(true);

			
			    surfaceView.buildDrawingCache();
		        surfaceView.setOnTouchListener(new View.OnTouchListener(){

					public boolean onTouch(View v, MotionEvent event) {
						// Taps apply the mode chosen in playMediaPlayer: pause mode toggles
						// between pause and start, and stop mode stops the player, which must be
						// prepared again before it can restart. Returning false leaves the touch
						// unconsumed.
						switch(actionOnTouch){
						case paotNothing: break;
						case paotPause: if(mp.isPlaying()){
								mp.pause();								
							}
							else{
								mp.start();
							}
							break;
						case paotStop:	mp.stop();
	
							break;
						}
						return false;
						
					}});
		 }
		        
		        // On the first play the new surface is not ready yet, so preparation waits for
		        // surfaceCreated.
		        if(surfaceExists){//only if surface exists already
			        try {
						mp.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
			
		       
	        mp.setLooping(autoRepeat);
	        surfaceView.setVisibility(SurfaceView.VISIBLE);

	        
	}
	
	/**
	 * Callable from any thread because it only stores the arguments and posts this object.
	 * actionWhenTouch maps 0 to nothing, 1 to the pause toggle and 2 to stop; any other value
	 * keeps the earlier setting.
	 */
	public void playMediaPlayer(String path, int x, int y, int width, int height, boolean forceStart, boolean autoRepeat, int actionWhenTouch){
		    this.fileName=path;
		    
		   this.x=x;
		   this.y=y;
		   this.width=width;
		    this.height=height;
		   switch(actionWhenTouch){
		   case 0: actionOnTouch=PlayerActionOnTouch.paotNothing;
		   break;
		   case 1: actionOnTouch=PlayerActionOnTouch.paotPause;
		   break;
		   case 2: actionOnTouch=PlayerActionOnTouch.paotStop;
		   break;
		   }
		   this.forceStart=forceStart;
		   this.autoRepeat=autoRepeat;
			actionInMaintThread=ActionInMainThread.aimtPlay;
		    Message msg = Message.obtain(); // Creates an new Message instance
	        msg.obj = this; // Put this player into Message, into "obj" field.
	        MainActivity.GetMainThreadHandler().sendMessage(msg); //Send the message
	        
	}

	    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {

	    }

	    public void surfaceCreated(SurfaceHolder surfaceholder) {
	        try {
	        	// The display is attached before prepare so the decoded frames have a surface to
	        	// go to.
	        	mp.setDisplay(surfaceholder);
	        	surfaceExists=true;
	            mp.prepare();
	        } catch (Exception e) {
	        	if(surfaceholder==null)
	        		Log.e("VideoPlayer","NULL SurfaceHolder");
	        	if (surfaceholder.getSurface()==null)
	        		Log.e("VideoPlayer","SurfaceHolder has NULL Surface");
	        	if (surfaceholder.getSurface().isValid()==false)
	        		Log.e("VideoPlayer","Surface is Invalid");
	           e.printStackTrace();
	        }
	    }
	    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	    	surfaceExists=false;
	    }

	    /**
	     * Called when preparation finishes; starts playback and then tells native code that the
	     * movie has started.
	     */
	    public void onPrepared(MediaPlayer mediaplayer) {
	        mediaplayer.start();
		    onPlayerMovieStartsPlaying(cObjectId);
	    }
	
	}
