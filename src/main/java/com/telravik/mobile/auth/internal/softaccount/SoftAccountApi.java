/*
 * Retrofit GET declarations whose full URL is passed by the caller. One creates a soft account for
 * a build id, optionally asking for a token; the other fetches an auth token using an
 * Authorization header. Both emit the whole Response, so the status and headers stay visible.
 */
package com.telravik.mobile.auth.internal.softaccount;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface SoftAccountApi {

    @Headers("Content-Type: application/json")
    @GET
    Single<Response<SoftAccountCreationValue>> getSoftAccount(
            @Url String softAccountCreationUrl,
            @Query("buildid") String buildId,
            @Query("generateAuthToken") boolean generateAuthToken
    );

    @Headers("Content-Type: application/json")
    @GET
    Single<Response<SoftAccountAuthValue>> getSoftAccountAuthToken(
            @Url String softAccountAuthTokenUrl,
            @Query("app") String app,
            @Header("Authorization") String authorization
    );
}
