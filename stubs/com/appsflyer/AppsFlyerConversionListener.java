/*
 * Stand-in for AppsFlyer's conversion listener: what AppsFlyerLib.sendTracking reports the install
 * conversion data (or its failure) to.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
