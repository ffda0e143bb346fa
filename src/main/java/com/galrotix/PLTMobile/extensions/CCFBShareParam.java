/*
 * Carries the title, description and image URL that FB_share queues as one Message obj.
 */
package com.galrotix.PLTMobile.extensions;

public class CCFBShareParam {
	public String m_title;
	public String m_description;
	public String m_imgURL;
	
	public CCFBShareParam(String title,String description,String imgURL){
		m_title = title;
		m_description = description;
		m_imgURL = imgURL;
	}
}
