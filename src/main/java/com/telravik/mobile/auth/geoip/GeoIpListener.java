package com.telravik.mobile.auth.geoip;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * onError takes a raw BlzMobileAuthError, so the type of its error context is not checked for
 * implementers.
 */
public interface GeoIpListener {

    /**
     * Called when the GeoIp info was retrieved
     *
     * @param geoIpInfo Instance of {@link GeoIpInfo} containing relevant data about the user's physical location
     */
    void onSuccess(GeoIpInfo geoIpInfo);

    /**
     * Called when the GeoIp info could not be retrieved
     *
     * @param error Instance of {@link BlzMobileAuthError} Message about failure
     */
    void onError(BlzMobileAuthError error);
}
