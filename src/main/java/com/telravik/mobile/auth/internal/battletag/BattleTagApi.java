/*
 * Declares the Retrofit calls for reading and changing an account's BattleTag. Both use the same
 * path, GET to read and POST to set, and the new tag is sent as a query parameter rather than a
 * body. Each call returns a Single of the raw Response, so HTTP error statuses arrive as a
 * response for the caller to inspect, and only transport failures arrive as errors.
 */
package com.telravik.mobile.auth.internal.battletag;

import com.telravik.mobile.auth.battletag.BattleTagChangeValue;
import com.telravik.mobile.auth.battletag.BattleTagInfo;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BattleTagApi {

    @Headers("Content-Type: application/json")
    @GET("creation/api/battletag")
    Single<Response<BattleTagInfo>> getBattleTagInfo(@Header("Authorization") String authorization,
                                                     @Query("platform") String platform,
                                                     @Query("app") String bnetAppId);

    @Headers("Content-Type: application/json")
    @POST("creation/api/battletag")
    Single<Response<BattleTagChangeValue>> setBattleTag(@Header("Authorization") String authorization,
                                                        @Header("Accept-Language") String locale,
                                                        @Query("battletag") String battleTag,
                                                        @Query("platform") String platform,
                                                        @Query("app") String bnetAppId);
}
