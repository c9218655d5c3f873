/*
 * Builds the Retrofit client for battle tag calls, with all of its relative paths rooted at the
 * environment's account creation URL. The OkHttp client gets equal connect, read and write
 * timeouts and optional HTTP logging. Gson converts the bodies, and RxJava 2 supplies the return
 * types.
 */
package com.telravik.mobile.auth.internal.battletag;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.internal.utils.HttpLoggingUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.telravik.mobile.auth.internal.constants.AuthConstants.Http.DEFAULT_TIMEOUT;

/**
 * Builds the BattleTag client. Its "creation/..." paths resolve against the environment's account
 * creation URL.
 */
public final class BattleTagServiceApiFactory {

    /**
     * Tag the logging interceptor writes under.
     */
    private static final String TAG = BattleTagServiceApiFactory.class.getSimpleName();

    private BattleTagServiceApiFactory() {
    }

    /**
     * Each call builds a new OkHttp client and a new Retrofit instance. DEFAULT_TIMEOUT is read as
     * milliseconds for all three timeouts.
     */
    public static BattleTagApi createBattleTagApi(Environment environment) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

        // Logging follows the config held by the MobileAuth singleton, so the flag in effect is
        // the one set by its last init.
        if (MobileAuth.getInstance().getConfigComponent().getConfig().isLoggingEnabled()) {
            HttpLoggingUtils.addLoggingInterceptor(TAG, clientBuilder);
        }

        // Retrofit rejects a base URL whose path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(environment.getAccountCreationUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(clientBuilder.build())
                .build()
                .create(BattleTagApi.class);
    }
}
