/*
 * Message object that pairs a purchase order ID with whether validation of that purchase
 * succeeded.
 */
package com.galrotix.PLTMobile;

class AndroidPurchaseValidatedMsg {
    public boolean m_Valid;
    public String  m_OrderID;

    public AndroidPurchaseValidatedMsg(String orderID, boolean valid) {
        m_OrderID = orderID;
        m_Valid = valid;
    }
}
