/*
 * Retrofit interface that posts one client telemetry report and returns the raw reply as a Single.
 */
package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

import com.telravik.mobile.auth.internal.constants.AuthConstants;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface ClientTelemetryApi {

    @POST(AuthConstants.Http.Path.LOGIN_CLIENT_REPORT)
    Single<Response<ClientTelemetryResponseBody>> postClientReport(@Body ClientTelemetryBody body);
}
