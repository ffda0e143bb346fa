/*
 * Carries an Open Graph API name; FB_openGraphApi queues one as a Message obj.
 */
package com.galrotix.PLTMobile.extensions;

public class CCFBOpenGraphApiParam {
	public String m_ApiName;

	public CCFBOpenGraphApiParam(String apiName) {
		m_ApiName = apiName;
	}
}
