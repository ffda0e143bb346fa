/*
 * Holds a sound name and its volume, both set once at construction.
 */
package com.galrotix.PLTMobile.extensions;

public class PlayEffectParams {

	  public String m_sound;
	  public float m_volume;
	  
	    public PlayEffectParams(String sound, float volume)
	    { 
	    	m_sound = sound;
	        m_volume = volume;
	    }
}
