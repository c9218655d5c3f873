/*
 * Fetches and changes a BattleTag through BattleTagApi and reports each outcome to a listener.
 * Both public calls build the same request parts: a BnetToken authorization header from the
 * account's token, the platform tag And, and the app id from the MobileAuth config. The request
 * runs on the given subscribe scheduler and the result is delivered on the observe scheduler. A
 * 2xx body goes to the listener, an HTTP error status becomes an HttpResponseException, and a
 * transport failure is wrapped in BlzMobileAuthException. Each failure reaches the listener with
 * an ErrorCode specific to the flow.
 */
package com.telravik.mobile.auth.internal.battletag;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.battletag.BattleTagChangeListener;
import com.telravik.mobile.auth.battletag.BattleTagChangeValue;
import com.telravik.mobile.auth.battletag.BattleTagInfo;
import com.telravik.mobile.auth.battletag.BattleTagInfoListener;
import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.error.BattleTagChangeError;
import com.telravik.mobile.auth.error.BattleTagChangeErrorContainer;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.error.HttpResponseException;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.RetrofitUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Scheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class BattleTagService {

    public static final String TAG = BattleTagService.class.getSimpleName();

    private BattleTagApi battleTagApi;

    public BattleTagService(BattleTagApi battleTagApi) {
        this.battleTagApi = battleTagApi;
    }

    public BattleTagService(Environment environment) {
        this.battleTagApi = BattleTagServiceApiFactory.createBattleTagApi(environment);
    }

    public void getBattleTagInfo(BlzAccount blzAccount, BattleTagInfoListener listener, Scheduler subscribeScheduler, Scheduler observeScheduler) {

        // The MobileAuth singleton must already be set up, since the app id is read from its
        // config each time a request is built.
        battleTagApi.getBattleTagInfo("BnetToken " + blzAccount.getAuthToken(), "And", MobileAuth.getInstance().getConfigComponent().getConfig().getAppId())
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(response -> handleBattleTagInfoResponse(response, listener), error -> handleBattleTagInfoError(error, listener));
    }

    public void setBattleTag(BlzAccount blzAccount, String battleTag, BattleTagChangeListener listener, Scheduler subscribeScheduler, Scheduler observeScheduler) {
        // Accept-Language carries only the default locale's language code, for example en for an
        // en_US device.
        battleTagApi.setBattleTag("BnetToken " + blzAccount.getAuthToken(), Locale.getDefault().getLanguage(), battleTag, "And", MobileAuth.getInstance().getConfigComponent().getConfig().getAppId())
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(response -> handleSetBattleTagResponse(response, listener), error -> handleSetBattleTagError(error, listener));
    }

    private void handleBattleTagInfoResponse(Response<BattleTagInfo> battleTagInfoResponse, BattleTagInfoListener listener) {
        // isSuccessful covers 2xx codes only. The body is passed on as is, even if it is null.
        if(battleTagInfoResponse.isSuccessful()) {
            BattleTagInfo battleTagInfo = battleTagInfoResponse.body();
            if(listener != null) {
                listener.onBattleTagInfoRetrieved(battleTagInfo);
            }
        } else {
            String errorContent = RetrofitUtil.getErrorBody(battleTagInfoResponse);
            // Carries the error body and status code into the same failure path that transport
            // errors take.
            handleBattleTagInfoError(new HttpResponseException(errorContent, battleTagInfoResponse.code()), listener);
        }
    }

    private void handleBattleTagInfoError(Throwable error, BattleTagInfoListener listener) {
        // The new argument's static type is BlzMobileAuthException, so this call picks the other
        // overload rather than calling itself.
        handleBattleTagInfoError(new BlzMobileAuthException(error), listener);
    }

    private void handleBattleTagInfoError(BlzMobileAuthException error, BattleTagInfoListener listener) {
        // Every info failure, HTTP or transport, gets BATTLETAG_INFO_RETRIEVAL_FAILED with the
        // cause attached, and is logged even when no listener is set.
        BlzMobileAuthError blzMobileAuthError = BlzMobileAuthErrorFactory.create(ErrorCode.BATTLETAG_INFO_RETRIEVAL_FAILED, error);
        Logger.error(TAG, blzMobileAuthError.toString());

        if(listener != null) {
            listener.onError(blzMobileAuthError);
        }
    }

    private void handleSetBattleTagResponse(Response<BattleTagChangeValue> setBattleTagResponse, BattleTagChangeListener listener) {
        if(setBattleTagResponse.isSuccessful()) {
            handleSuccessfulBattleTagChangeResponse(setBattleTagResponse, listener);
            return;
        }
        handleUnsuccessfulBattleTagChangeResponse(setBattleTagResponse, listener);
    }

    private void handleUnsuccessfulBattleTagChangeResponse(Response<BattleTagChangeValue> response, BattleTagChangeListener listener) {
        // The body can be read once, so only a 400 reads it here.
        String errorBody = response.code() == HttpURLConnection.HTTP_BAD_REQUEST
                ? extractResponseErrorBody(response) : null;
        // A 400 whose body could not be read falls through to the generic path, along with every
        // other status.
        if (errorBody != null && response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
            reportBattleTagChangeErrors(response, errorBody, listener);
        } else {
            reportGenericHttpError(response, listener);
        }
    }

    private String extractResponseErrorBody(Response<BattleTagChangeValue> response) {
        // Returns null when there is no error body or reading it fails.
        ResponseBody errorBody = response.errorBody();
        if(errorBody != null) {
            try {
                return errorBody.string();
            } catch (IOException e) {
                Logger.warn(TAG, "Unsuccessful BattleTagChange response had no error body");
            }
        }
        return null;
    }

    private void reportBattleTagChangeErrors(Response<BattleTagChangeValue> response, String errorBody, BattleTagChangeListener listener) {
        // A 400 body holding a JSON array of change errors yields a container. A body such as a
        // JSON object fails to parse and gives null, and the raw body is then reported inside an
        // HttpResponseException instead.
        List<BattleTagChangeError> errors = parseBattleTagChangeErrors(errorBody);
        BlzMobileAuthError error;
        BattleTagChangeErrorContainer errorContainer = null;
        // Any non-null list counts, including an empty one, so a body of [] still produces a
        // container with no entries.
        if(hasBattleTagChangeErrors(errors)) {
            error = BlzMobileAuthErrorFactory.create(ErrorCode.BATTLETAG_CHANGE_FAILED);
            errorContainer = new BattleTagChangeErrorContainer(errors);
            Logger.error(TAG, errorContainer.toString());
        } else {
            HttpResponseException e = new HttpResponseException(errorBody, response.code());
            error = BlzMobileAuthErrorFactory.create(ErrorCode.BATTLETAG_CHANGE_FAILED, e);
        }
        Logger.error(TAG, error.toString());

        if(listener != null) {
            // The container is null unless the body parsed, so listeners must handle onError with
            // a null container.
            listener.onError(error, errorContainer);
        }
    }

    private List<BattleTagChangeError> parseBattleTagChangeErrors(String errorBody) {
        try {
            // Any failure here, such as malformed JSON or an object where an array is expected, is
            // caught and becomes null.
            return MobileAuth.getInstance().getSdkComponent().getGson().fromJson(errorBody, new TypeToken<List<BattleTagChangeError>>(){}.getType());
        } catch (Exception e) {
            return null;
        }
    }

    private void reportGenericHttpError(Response<BattleTagChangeValue> response, BattleTagChangeListener listener) {
        // For a non-400 status the body has not been read yet, so RetrofitUtil can still read it
        // here.
        String errorContent = RetrofitUtil.getErrorBody(response);
        handleSetBattleTagError(new HttpResponseException(errorContent, response.code()), listener);
    }

    private void handleSuccessfulBattleTagChangeResponse(Response<BattleTagChangeValue> setBattleTagResponse, BattleTagChangeListener listener) {
        BattleTagChangeValue battleTagChangeValue = setBattleTagResponse.body();
        if(listener != null) {
            // A 2xx response with no body still counts as a failure: the listener gets
            // BATTLETAG_CHANGE_FAILED with no cause and no container, and nothing is logged.
            if(battleTagChangeValue != null) {
                listener.onBattleTagChange(battleTagChangeValue);
            } else {
                listener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.BATTLETAG_CHANGE_FAILED), null);
            }
        }
    }

    private void handleSetBattleTagError(Throwable error, BattleTagChangeListener listener) {
        handleSetBattleTagError(new BlzMobileAuthException(error), listener);
    }

    /**
     * Reached for transport errors and for HTTP errors handled by the generic path. The container
     * argument is always null here, and the error is logged even without a listener.
     */
    private void handleSetBattleTagError(BlzMobileAuthException error, BattleTagChangeListener listener) {
        BlzMobileAuthError blzMobileAuthError = BlzMobileAuthErrorFactory.create(ErrorCode.BATTLETAG_CHANGE_FAILED, error);
        Logger.error(TAG, blzMobileAuthError.toString());

        if (listener != null) {
            listener.onError(blzMobileAuthError, null);
        }
    }

    private boolean hasBattleTagChangeErrors(List<BattleTagChangeError> errors) {
        return errors != null;
    }
}
