package com.telravik.mobile.auth.internal.account.infoservice;

import com.telravik.mobile.auth.internal.constants.AuthConstants;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface AccountInfoServiceApi {

    /**
     * The path is relative, so it resolves against the login URL the service was built with.
     */
    @POST(AuthConstants.Http.Path.LOGIN_INFO)
    Single<Response<BlzAccountInfoService.BlzAccountInfoValue>> getAccountInfo(@Body BlzAccountInfoRequestBody body);
}
