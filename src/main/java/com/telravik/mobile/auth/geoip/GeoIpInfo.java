package com.telravik.mobile.auth.geoip;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeoIpInfo {

    @Expose
    @SerializedName("datacenter_region")
    String dataCenterRegion;

    @Expose
    @SerializedName("country_alpha2")
    String countryAlpha2;

    /**
     * The data center region reported by the GeoIp lookup
     *
     * @return Return the region
     */
    public String getDataCenterRegion() {
        return dataCenterRegion;
    }

    /**
     * @param dataCenterRegion The data center region to set
     */
    public void setDataCenterRegion(String dataCenterRegion) {
        this.dataCenterRegion = dataCenterRegion;
    }

    /**
     * The country alpha 2 code
     *
     * @return Return the country alpha 2 code
     */
    public String getCountryAlpha2() {
        return countryAlpha2;
    }

    /**
     * @param countryAlpha2 The country alpha 2 code to set
     */
    public void setCountryAlpha2(String countryAlpha2) {
        this.countryAlpha2 = countryAlpha2;
    }

    @Override
    public String toString() {
        return GeoIpInfo.class.getSimpleName() + ": " +
                "\ndataCenterRegion: " + dataCenterRegion +
                "\ncountryAlpha2: " + countryAlpha2;
    }
}
