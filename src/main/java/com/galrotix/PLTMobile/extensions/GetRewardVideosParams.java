/*
 * Holds a user id string that is set once at construction.
 */
package com.galrotix.PLTMobile.extensions;

public class GetRewardVideosParams {
	public String m_uid;
	 public GetRewardVideosParams(String uid)
	    {
		 m_uid=uid;
	    }
}
