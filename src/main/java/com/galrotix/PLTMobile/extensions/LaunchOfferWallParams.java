/*
 * Holds a user id string that is set once at construction.
 */
package com.galrotix.PLTMobile.extensions;

public class LaunchOfferWallParams {

	public String m_uid;
 public LaunchOfferWallParams(String uid) {
   	 m_uid=uid;
     }
}
