/*
 * Carries FB_sendRequestDialog's four strings as one Message obj; the constructor order is
 * message, data, toUser, title.
 */
package com.galrotix.PLTMobile.extensions;

public class CCFBRequestParam {
	public String m_Data;
	public String m_Message;
	public String m_ToUser;
	public String m_Title;
	
	public CCFBRequestParam(String message, String data, String toUser, String title){
		m_Data = data;
		m_Message = message;
		m_ToUser = toUser;
		m_Title = title;
	}
}
