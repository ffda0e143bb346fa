/*
 * Message object that carries a list of in-app product ID strings.
 */
package com.galrotix.PLTMobile;

class GetInAppProductIdMsg {
    public String[] m_ProductList = null;

    public GetInAppProductIdMsg(String[] productList) {
        m_ProductList = productList;
    }
}
