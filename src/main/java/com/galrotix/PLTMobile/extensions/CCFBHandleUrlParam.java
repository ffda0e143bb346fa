/*
 * Carries a single URL string in a public field, set once by the constructor.
 */
package com.galrotix.PLTMobile.extensions;

public class CCFBHandleUrlParam {
	public String m_url;
	
	public CCFBHandleUrlParam(String url){
		m_url = url;
	}
}
