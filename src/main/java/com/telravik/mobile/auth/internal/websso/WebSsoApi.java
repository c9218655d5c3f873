/*
 * Retrofit endpoint that POSTs a token request as the JSON body and emits the parsed reply.
 */
package com.telravik.mobile.auth.internal.websso;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;

interface WebSsoApi {

    @POST("login/sso/generate")
    Single<WebSsoService.SsoTokenResponse> generateSsoToken(@Body WebSsoService.GenerateSsoTokenRequest generateSsoTokenRequest);
}
