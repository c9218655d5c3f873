package com.telravik.mobile.auth.internal.geoip;

import com.telravik.mobile.auth.geoip.GeoIpInfo;

import io.reactivex.Single;

import retrofit2.Response;

public interface GeoIpService {

    /**
     * In milliseconds; used for connect, read and write when the implementation builds its own
     * client.
     */
    long DEFAULT_TIMEOUT = 5000;

    /**
     * Initiates a GeoIP request and returns an Rx Single that will emit the GeoIP response.
     *
     * @return An Rx Single that will emit the GeoIP response.
     */
    Single<Response<GeoIpInfo>> getGeoIpResponse();
}
