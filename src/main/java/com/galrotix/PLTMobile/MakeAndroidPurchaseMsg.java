/*
 * Carries a product ID and payload from a posted message to MainActivity.MakeAndroidPurchase.
 */
package com.galrotix.PLTMobile;

class MakeAndroidPurchaseMsg
{
	public MakeAndroidPurchaseMsg(String productID, String payload)
	{
		m_ProductID = productID;
		m_Payload = payload;
	}
	
	public String m_ProductID = null;
	public String m_Payload = null;
}
