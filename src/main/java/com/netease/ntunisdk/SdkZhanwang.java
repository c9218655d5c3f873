/*
 * Connects a game's login to the MobileAuth account SDK. The game first sends JSON commands
 * through extendFunc to set a region and initialize MobileAuth. After the game login succeeds,
 * gameLoginSuccess reads the login JSON and, depending on it, verifies, re-authenticates or
 * creates a soft account. Results go back to the game as JSON through extendFuncCall, with a
 * methodId and a result code, and most are also written to the client log. setBlizzardRegionId
 * must set isBaoxueOn before gameLoginSuccess does anything, and newBlzAccount is shared with
 * mSoftAccountListener to decide whether an account is bound to the aid first.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.telravik.mobile.auth.AuthenticationListener;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.softaccount.GuestSoftAccountId;
import com.telravik.mobile.auth.battletag.BattleTagChangeListener;
import com.telravik.mobile.auth.battletag.BattleTagChangeValue;
import com.telravik.mobile.auth.battletag.BattleTagInfo;
import com.telravik.mobile.auth.battletag.BattleTagInfoListener;
import com.telravik.mobile.auth.environment.Environment;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.BattleTagChangeErrorContainer;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkZhanwang extends SdkBase {
	private static final String CHANNEL = "zhanwang";
	private static final String TAG = "UniSDK zhanwang";
	private static final String SDK_VERSION = "6.1.0(1)";
	
	/**
	 * Values placed in the "result" field of callbacks: 1 success, 0 no current account, 2 error
	 * from MobileAuth, 3 the bind request replied with a non-200 or non-JSON body, 999 a local
	 * check failed or the SDK error was null.
	 */
	private static final int RESULT_FAIL = 0;
	private static final int RESULT_SUCC = 1;
	private static final int RESULT_BAOXUE_ERR = 2;
	private static final int RESULT_JF_BIND_SOFT_ACCOUNT_ERR = 3;
	private static final int RESULT_OTHER_ERR = 999;
	
	/**
	 * Negative raw codes go in "blizzardCode" when the failure is found here rather than reported
	 * by MobileAuth, so the game can tell which local check failed.
	 */
	private static final int RAW_CODE_UNBIND_VERIFY_ERR = -1;
	private static final int RAW_CODE_BOUND_VERIFY_ERR = -2;
	private static final int RAW_CODE_BAOXUE_ERR_MSG_NULL_ERR = -3;
	
	/**
	 * Set only by setBlizzardRegionId; while false, gameLoginSuccess returns at once.
	 */
	private boolean isBaoxueOn = false;
	/**
	 * Read by mSoftAccountListener when an account arrives: true binds the account to the aid
	 * before success is reported, false reports success directly. It must be set before the
	 * asynchronous MobileAuth call that triggers the listener.
	 */
	private boolean newBlzAccount = false;
	
	/**
	 * Property keys read from SdkMgr: the account id supplied by the login, and the region stored
	 * by setBlizzardRegionId, which callers read with a "CN" default.
	 */
	private static final String BATTLE_NET_ACCOUNT_ID = "BATTLE_NET_ACCOUNT_ID";
	private static final String BLIZZARD_REGION_ID = "BLIZZARD_REGION_ID";
	
	public SdkZhanwang(Context context) {
		super(context);
		setFeature("INNER_MODE_NO_PAY", true);
		setFeature("INNER_MODE_SECOND_CHANNEL", true);
	}

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    protected String getUniSDKVersion() {
		return SDK_VERSION;
	}

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }
    
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");
        // MobileAuth is started later through the blizzardInit command, so init calls
        // finishInit(0) at once.
        listener.finishInit(0);
    }

    @Override
    public void login() {
    	// Marks the user logged in with fixed UIN and SESSION values and calls loginDone(0) at
    	// once; the account work happens later in gameLoginSuccess.
    	setPropStr("UIN", "zhangwangUid");
        setPropStr("SESSION", "zhangwangSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public String getLoginSession() {
        // Before login the session reads "not_login" and the uid reads empty.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }
    
    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }
    
    /**
     * Four paths, chosen by whether the login JSON has a soft_account with an account_id and
     * whether isNeteaseZhanWangLogin holds: bound plus battle verifies ids and reports; bound
     * otherwise re-authenticates the stored soft account; unbound plus battle verifies and binds
     * the current account; unbound otherwise generates a guest account and then binds it.
     */
    @Override
    protected void gameLoginSuccess() {
    	UniSdkUtils.d(TAG, "gameLoginSuccess...");
    	if(!isBaoxueOn) {
    		UniSdkUtils.d(TAG, "Baoxue is not on, ignore");
    		return;
    	}
    	
    	String loginJsonStr = null;
    	try {
    		// UNISDK_LOGIN_JSON holds Base64 of UTF-8 JSON; an empty value or empty decoded text
    		// ends the method with no callback, and parse errors are only printed, so the game
    		// gets no result then either.
    		String loginJsonStr64 = SdkMgr.getInst().getPropStr("UNISDK_LOGIN_JSON");
    		if (!TextUtils.isEmpty(loginJsonStr64)) {
    			loginJsonStr = new String(Base64.decode(loginJsonStr64, Base64.DEFAULT), "UTF-8");
	    		UniSdkUtils.d(TAG, "loginJsonStr = " + loginJsonStr);
	    		if (!TextUtils.isEmpty(loginJsonStr)) {
	    			JSONObject loginJson = new JSONObject(loginJsonStr);
	    			JSONObject softAccount = loginJson.optJSONObject("soft_account");
	    			//有已绑定过暴雪account
	    			if(softAccount != null && !TextUtils.isEmpty(softAccount.optString("account_id"))) {
	    				String accountId = softAccount.optString("account_id");
	    				//网易渠道暴雪通行证登录，不需要自动登录暴雪，只校验accountId
	    				if(isNeteaseZhanWangLogin()) {
	    					String battle_net_accountId = SdkMgr.getInst().getPropStr(BATTLE_NET_ACCOUNT_ID);
	    					BlzAccount localAccount = MobileAuth.getInstance().getAuthenticatedAccount();
	    					UniSdkUtils.d(TAG, accountId + " " + battle_net_accountId + "\n" +localAccount);
	    					//accountId验证
	    					if(localAccount != null && TextUtils.equals(accountId, battle_net_accountId) && TextUtils.equals(localAccount.getAccountId(), battle_net_accountId)){
	    						authSuccCb(localAccount);
	    					}else{
	    						authFailCb(RESULT_OTHER_ERR, RAW_CODE_BOUND_VERIFY_ERR, "zhanwang login, bound, accountId verify error");
	    					}
	    				} else { //其他登录方式
	    				    String regionId = softAccount.optString("region_id");
	    				    String bnetGuestId = softAccount.optString("bnet_guest_id");
	    				    UniSdkUtils.d(TAG, "accountId=" + accountId + ", regionId=" + regionId + ", bnetGuestId=" + bnetGuestId);
	    				    
	    				    //authenticateSoftAccount 调用前设置为false，Blizzard返回结果不需要走绑定软账号
	    		        	newBlzAccount = false;
	    		        	// The region string is mapped to an environment by
	    		        	// EnvironmentType.fromRegionId; absent keys give empty strings from
	    		        	// optString.
	    		        	GuestSoftAccountId guestSoftAccountId = new GuestSoftAccountId(accountId, bnetGuestId, EnvironmentType.fromRegionId(regionId));
	                	    MobileAuth.getInstance().authenticateSoftAccount(guestSoftAccountId, mSoftAccountListener);
	    				}
	    				 
	    			}
	    			else {//解绑状态
	    				//网易渠道暴雪通行证登录，不需要自动登录暴雪，校验accountId后绑定
	    				if(isNeteaseZhanWangLogin()) {
	    				    //通过BattleNetAccountId 校验 blizzardAccount
	    					String battle_net_accountId = SdkMgr.getInst().getPropStr(BATTLE_NET_ACCOUNT_ID);
	    					BlzAccount localAccount = MobileAuth.getInstance().getAuthenticatedAccount();
	    					
	    					//accountId验证
	    					if(localAccount != null && TextUtils.equals(localAccount.getAccountId(), battle_net_accountId)){
	    						bindAidSoftAccount(localAccount);
	    					}else{
	    						authFailCb(RESULT_OTHER_ERR, RAW_CODE_UNBIND_VERIFY_ERR, "zhanwang login, unbind, accountId verify error");
	    					}
	    				}//其他登录方式
	    				else {
	    					//标志第一次视为新账号
	    					newBlzAccount = true;
	    					// The guest account comes back asynchronously; mSoftAccountListener
	    					// then sees newBlzAccount true and binds it.
	    					generateGuestSoftAccountId(SdkMgr.getInst().getPropStr(BLIZZARD_REGION_ID, "CN"));
	    				}
	    			}
	    		}
    		}
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    //检测是否网易渠道暴雪通行证登录
    private boolean isNeteaseZhanWangLogin() {
    	UniSdkUtils.d(TAG, SdkMgr.getInst().getChannel() + " " + SdkMgr.getInst().getAuthTypeName());
    	
    	// True only on the "netease" channel with auth type "battle" and a non-empty
    	// BATTLE_NET_ACCOUNT_ID; on that path MobileAuth already holds the account, so ids are
    	// compared instead of authenticating again.
    	return "netease".equals(SdkMgr.getInst().getChannel()) && "battle".equals(SdkMgr.getInst().getAuthTypeName()) &&
                !TextUtils.isEmpty(SdkMgr.getInst().getPropStr(BATTLE_NET_ACCOUNT_ID));
    }

    @Override
    public void extendFunc(String fidJson) {
    	 // Below Android 5.0 every command is dropped without any callback.
    	 if (!isSupportBattleNet()) {//如果不满足暴雪命令执行条件，不向下继续
             return;
         }
    	try {
    		JSONObject json = new JSONObject(fidJson);
    		// methodId matches case-insensitively; unknown or missing ids fall through and do
    		// nothing. Example: {"methodId":"setBlizzardRegionId"} with no regionId stores "CN".
    		String methodId = json.optString("methodId");

    		UniSdkUtils.d(TAG, "extendFunc:" + methodId);
    		
    		if("setBattleTag".equalsIgnoreCase(methodId))
    		{
    			setBattleTag(json.optString("battleTag"));
    		}
    		else if("getBattleTag".equalsIgnoreCase(methodId))
    		{
    			getBattleTag();
    		}
    		else if("setBlizzardRegionId".equalsIgnoreCase(methodId))
    		{
    			setBlizzardRegionId(json.optString("regionId", "CN"));
    		}else if("blizzardInit".equalsIgnoreCase(methodId)){
    			blizzardInit(json);
    		}
    	} catch (JSONException e) {
    		UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
    	}
    }

    /**
     * Only the first entry of regions is used. tassadarURL, accountCreationURL, regionId, appID
     * and urlScheme are read with getString, so a missing one throws, the outer catch logs it and
     * MobileAuth is not initialized; buildID is optional.
     */
    private void blizzardInit(JSONObject json){
        UniSdkUtils.d(TAG, "blizzardInit...json=" + json.toString());
        try {

            JSONArray regions = json.optJSONArray("regions");
            // An empty regions array returns without init; a missing one throws and ends in the
            // outer catch.
            if(regions.length() <= 0){return;}

                //获取regions 的第一个对象
                JSONObject region = regions.getJSONObject(0);

            Environment environment = new Environment.Builder()
                    .setLoginUrl(region.getString("tassadarURL"))
                    .setAccountCreationUrl(region.getString("accountCreationURL"))
                    .setEnvironmentType(EnvironmentType.fromRegionId(region.getString("regionId")))
                    .build();

            MobileAuthConfig.Builder cfgBuild = new MobileAuthConfig.Builder()
                    .setAppId(json.getString("appID"))
                    .setEnvironment(environment)
                    .setCustomUrlScheme(json.getString("urlScheme"));
            String buildId = region.optString("buildID");
            if(!TextUtils.isEmpty(buildId)){
                cfgBuild.setBuildId(buildId);
            }

            MobileAuthConfig cfg = cfgBuild.build();

            MobileAuth.getInstance().init(myCtx, cfg);

            // On the "netease" channel, after MobileAuth init returns, the channel SDK also gets
            // an "initBattleNet" command with config "0".
            if("netease".equals(SdkMgr.getInst().getChannel())){
                try {
                    JSONObject initBattleNetJson = new JSONObject();
                    initBattleNetJson.put("methodId", "initBattleNet");
                    initBattleNetJson.put("config", "0");
                    SdkMgr.getInst().ntExtendFunc(initBattleNetJson.toString());
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "ntExtendFunc-initBattleNet JSONException:" + e.getMessage());
                }
            }

        } catch (Exception e) {
            UniSdkUtils.d(TAG, "ntExtendFunc-initBattleNet Exception:" + e.getMessage());
        }
    }
    
    private static boolean isSupportBattleNet() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UniSdkUtils.d(TAG, "SDK_INT < LOLLIPOP, ignore");
            return false;
        }
        return true;
    }
    
    /**
     * Stores the region for later fallbacks and puts channel_common into getJfSauthChannelMap(),
     * e.g. "CN" becomes {"is_baoxue":1,"baoxue_regionId":"CN"}. If building that JSON throws,
     * isBaoxueOn stays false.
     */
    private void setBlizzardRegionId(String strRegionId)
    {
        SdkMgr.getInst().setPropStr(BLIZZARD_REGION_ID, strRegionId);
        //渠道开启暴雪
        JSONObject obj =new JSONObject();
        try {
        	obj.put("is_baoxue", 1);
            obj.put("baoxue_regionId", strRegionId);
            ((SdkBase) SdkMgr.getInst()).getJfSauthChannelMap().put("channel_common", obj.toString());
            isBaoxueOn = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void generateGuestSoftAccountId(String strRegionId)
    {
    	// Asks MobileAuth for a new guest account; the result arrives on mSoftAccountListener.
    	MobileAuth.getInstance().generateGuestSoftAccount(mSoftAccountListener);

    }
    
    /**
     * One listener serves both generateGuestSoftAccount and authenticateSoftAccount, and only
     * newBlzAccount tells it which outcome to take.
     */
    public AuthenticationListener mSoftAccountListener = new AuthenticationListener() {

       @Override
       public void onAuthenticated(BlzAccount blzAccount) {
           UniSdkUtils.d(TAG, "generateGuestSoftAccount - onAuthenticated() - blzAccount = " + blzAccount.getAccountId());
           UniSdkUtils.d(TAG, "Login - onBlzAccountRetrieved() - blzAccount = " + blzAccount.toString());
           if (newBlzAccount) {
        	   //新账号需要绑定aid与软账号
        	   bindAidSoftAccount(blzAccount);
           } else {
        	   //直接返回结果
        	   authSuccCb(blzAccount);
           }           
       }

       @Override
       public void onError(BlzMobileAuthError error) {
    	   // A null error is still reported, as RESULT_OTHER_ERR with raw code -3.
    	   if (error == null) {
        	   authFailCb(RESULT_OTHER_ERR, RAW_CODE_BAOXUE_ERR_MSG_NULL_ERR, "BlzMobileAuthError error = null");
        	   return;
       	   }
           UniSdkUtils.d(TAG, "generateGuestSoftAccount - onError() - code = " + error.getCode());
           UniSdkUtils.e(TAG, "Login - Error: " + error.getCode() + " | " + error.getMessage());
           UniSdkUtils.e(TAG, "errorContext=" + error.getErrorContext());

           // SDK errors pass on the SDK's own code, with the error's toString as the message.
           authFailCb(RESULT_BAOXUE_ERR,error.getCode(), error.toString());
       }
    };
    
	/**
	 * Guard failures (no context, empty tag, inconsistent ids) return with only a log line and no
	 * callback; a missing current account instead reports result 0.
	 */
	private void setBattleTag(String newBattleTag)
    {
        if (myCtx == null) {
            UniSdkUtils.d(TAG, "setBattleTag - myCtx is null");
           return;
        }
        if(TextUtils.isEmpty(newBattleTag)){
            UniSdkUtils.d(TAG, "setBattleTag - newBattleTag is empty");
            return;
        }
        
        // Outside the netease battle login path this check always passes.
        boolean accountIdConsistent = checkAccountIdConsistent();
        if(!accountIdConsistent){
            UniSdkUtils.d(TAG, "setBattleTag - checkAccountIdConsistent is false");
        	return;
        }
        BlzAccount localAccount = MobileAuth.getInstance().getAuthenticatedAccount();
        if (localAccount != null) {
        	MobileAuth.getInstance().setBattleTag(localAccount, newBattleTag, new BattleTagChangeListener() {

               @Override
               public void onBattleTagChange(BattleTagChangeValue battleTagChangeValue) {
                     UniSdkUtils.d(TAG, "setBattleTag - onBattleTagChange()   " + battleTagChangeValue.toString());
                     
            	   	 // The reported battleTag comes from the SDK's change value, not from the
            	   	 // requested string.
            	   	 JSONObject obj =new JSONObject();
                 	 try {
                 		 obj.put("methodId", "setBattleTag");
                 		 obj.put("result", RESULT_SUCC);
                         obj.put("battleTag", battleTagChangeValue.getBattleTag());
                         extendFuncCall(obj.toString());
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
            	 	 saveClientLog("setBattleTag", String.valueOf(RESULT_SUCC), null, null);
               }

               @Override
               public void onError(BlzMobileAuthError error, BattleTagChangeErrorContainer battleTagChangeErrorContainer) {
            	   UniSdkUtils.e(TAG, "setBattleTag - Error: " + error.getCode() + " | " + error.getMessage());
                 
                     int code = error.getCode();
					String msg = error.toString();
					
					JSONObject obj =new JSONObject();
	                 try {
	                	 obj.put("methodId", "setBattleTag");
	                     obj.put("result", RESULT_BAOXUE_ERR);
	                     obj.put("blizzardCode", code);
	                     obj.put("blizzardMsg", msg);
	                     extendFuncCall(obj.toString());
	                 } catch (JSONException e) {
	                     e.printStackTrace();
	                 }
					saveClientLog("setBattleTag", String.valueOf(RESULT_BAOXUE_ERR), String.valueOf(code), msg);
               }
            });        	
        }else{
        	UniSdkUtils.e(TAG, "blzAccount is null");
        	JSONObject obj =new JSONObject();
        	try {
        		obj.put("methodId", "setBattleTag");
        		obj.put("result", RESULT_FAIL);
        		extendFuncCall(obj.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	saveClientLog("setBattleTag", String.valueOf(RESULT_FAIL), null, null);
        }
    }
    
    /**
     * False only on the netease battle login path when MobileAuth has no current account or its id
     * differs from BATTLE_NET_ACCOUNT_ID.
     */
    private boolean checkAccountIdConsistent() {
    	boolean result = true;
        if(isNeteaseZhanWangLogin()){
            String battle_net_accountId = SdkMgr.getInst().getPropStr(BATTLE_NET_ACCOUNT_ID);
            BlzAccount localAccount = MobileAuth.getInstance().getAuthenticatedAccount();
            
            UniSdkUtils.d(TAG, battle_net_accountId + "\n" +localAccount);
            
            if(localAccount == null) {
            	result = false;
            } else if(!TextUtils.equals(localAccount.getAccountId(),battle_net_accountId)){
            	result = false;
            }
        }
    	
    	return result;
    }
  
    /**
     * Fetches change rules and account info for the current account. Unlike setBattleTag, a null
     * account ends the call with no callback.
     */
    private void getBattleTag()
    {
        if (myCtx == null) {
        	UniSdkUtils.d(TAG, "getBattleTag - myCtx is null");
            return;
        }
        
        boolean accountIdConsistent = checkAccountIdConsistent();
        if(!accountIdConsistent){
        	UniSdkUtils.d(TAG, "getBattleTag - checkAccountIdConsistent is false");
        	return;
        }
        
        BlzAccount localAccount = MobileAuth.getInstance().getAuthenticatedAccount();
        
        if(localAccount != null){
        	UniSdkUtils.d(TAG, "localAccount.getAccountId()="+ localAccount.getAccountId());
        	MobileAuth.getInstance().getBattleTagInfo(localAccount, new BattleTagInfoListener() {
                @Override
                public void onBattleTagInfoRetrieved(BattleTagInfo battleTagInfo) {
                      UniSdkUtils.v(TAG, "getBattleTag - onBattleTagInfoRetrieved() - " + battleTagInfo.toString());
                      
                      JSONObject obj =new JSONObject();
                  	  try {
                  		  obj.put("methodId", "getBattleTag");
                          obj.put("result", RESULT_SUCC);
                          // changeRules and accountInfo are JSON strings nested inside the outer
                          // JSON, not objects, and empty when the SDK gives null.
                          obj.put("changeRules", get_changeRules(battleTagInfo));
                          obj.put("accountInfo", get_accountInfo(battleTagInfo));
                          extendFuncCall(obj.toString());
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
            	 	  saveClientLog("getBattleTag", String.valueOf(RESULT_SUCC), null, null);
                }

                @Override
                public void onError(BlzMobileAuthError error) {
                	UniSdkUtils.e(TAG, "getBattleTag - Error: " + error.getCode() + " | " + error.getMessage());
  					int code = error.getCode();
  					String msg = error.toString();
  					
  					JSONObject obj =new JSONObject();
  	                try {
  	                    obj.put("methodId", "getBattleTag");
  	                    obj.put("result", RESULT_BAOXUE_ERR);
  	                    obj.put("blizzardCode", code);
  	                    obj.put("blizzardMsg", msg);
  	                	extendFuncCall(obj.toString());
  	               } catch (JSONException e) {
  	                   e.printStackTrace();
  	               }
  				   saveClientLog("getBattleTag", String.valueOf(RESULT_BAOXUE_ERR), String.valueOf(code), msg);
                }
            });   
        }
    }

    /**
     * Serializes with the Gson instance taken from MobileAuth's SDK component; null rules give an
     * empty string.
     */
    private String get_changeRules(BattleTagInfo battleTagInfo)
    {
    	if (battleTagInfo.getChangeRules() != null) {
    		return MobileAuth.getInstance().getSdkComponent().getGson().toJson(battleTagInfo.getChangeRules());
    	}
    	else return "";
    }

    private String get_accountInfo(BattleTagInfo battleTagInfo)
    {
    	if (battleTagInfo.getAccountInfo() != null) {
    		return MobileAuth.getInstance().getSdkComponent().getGson().toJson(battleTagInfo.getAccountInfo());
    	}
    	else return "";
    }
    
    /**
     * Asks the server at UNISDK_JF_GAS3_URL to bind the aid from USERINFO_AID to the account, then
     * reports success or failure to the game from the reply.
     */
    private void bindAidSoftAccount(BlzAccount blzAccount) {
        String regionId = blzAccount.getRegionId();
        if (TextUtils.isEmpty(regionId)) {
        	regionId = SdkMgr.getInst().getPropStr(BLIZZARD_REGION_ID, "CN");
        }
        
        String aid = SdkMgr.getInst().getPropStr("USERINFO_AID");
        
    	// The region falls back from the account, to BLIZZARD_REGION_ID, to "CN". For example:
    	// <gas3>/bind_soft_account?aid=A&soft_account=S&bnet_guest_id=0&region_id=CN on the
    	// netease battle path, where the guest id is always "0".
    	String url = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL") + "/bind_soft_account?aid=" + aid + "&soft_account=" + blzAccount.getAccountId() + "&bnet_guest_id=" + (isNeteaseZhanWangLogin() ? "0" : blzAccount.getBnetGuestId()) + "&region_id=" + regionId;
    	
    	HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
		item.method = "GET";
		item.url = url;
		// The callback acts only when transParam is "BIND_SOFT_ACCOUNT", which is set on the item
		// below before it is queued.
		item.bSync = true;
		item.callback = new HTTPCallback() {
			@Override
			public boolean processResult(String result, String transParam) {
				UniSdkUtils.i(TAG, String.format("processResult result=%s, transParam=%s", result, transParam));
				// An empty reply returns here without any callback, so the game hears neither
				// success nor failure.
				if(TextUtils.isEmpty(result)) {
					return true;
				}
				
				if("BIND_SOFT_ACCOUNT".equals(transParam)) {
					try {
						JSONObject resultJson = new JSONObject(result);
						// A missing code reads as 0 and counts as failure; only exactly 200
						// reports success with the account.
						int code = resultJson.optInt("code");
						// jf绑定暴雪软帐号失败，回调到业务方
						if(code != 200) {
						    authFailCb(RESULT_JF_BIND_SOFT_ACCOUNT_ERR, code, result);
						} else {
						    //jf绑定暴雪软账号成功
	                        authSuccCb(blzAccount);
						}
					} catch (JSONException e) {
						UniSdkUtils.d(TAG, "bindAidSoftAccount-processResult JSONException:" + e.getMessage());
						// A reply that is not JSON, such as an error page, has no code either.
						authFailCb(RESULT_JF_BIND_SOFT_ACCOUNT_ERR, 0, result);
					}
				}
				return false;
			}

		};
		item.transParam = "BIND_SOFT_ACCOUNT";
		
		// 请求签名
		String ckSignKey = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
		if(!TextUtils.isEmpty(ckSignKey)) {
			Map<String, String> addHeaders = new HashMap<String, String>();
			try {
				String signSrc = Crypto.getSignSrc(item.method, url, "");
				String sign = Crypto.hmacSHA256Signature(ckSignKey, signSrc);
				addHeaders.put("X-Client-Sign", sign);
			} catch (Exception e) {
				UniSdkUtils.d(TAG, "hmacSHA256Signature exception:" + e.getMessage());
			}
			item.setHeaders(addHeaders);
		} else {
			UniSdkUtils.d(TAG, "JF_CLIENT_KEY empty");
		}
		
		// The request runs on the "UniSDK" queue and its reply arrives in processResult above.
		HTTPQueue.getInstance("UniSDK").addItem(item);
    }
    
    /**
     * Shared success callback of the login paths; regionId falls back to BLIZZARD_REGION_ID, then
     * "CN", and the log records result 1 only.
     */
    private void authSuccCb(BlzAccount blzAccount){
    	JSONObject obj =new JSONObject();
    	try {
    		obj.put("methodId", "authenticateBlizzardAccount");
    		obj.put("result", RESULT_SUCC);
    		obj.put("accountId", blzAccount.getAccountId());
    		obj.put("authToken", blzAccount.getAuthToken());
    		
    		String regionId = blzAccount.getRegionId();
    		obj.put("regionId", TextUtils.isEmpty(regionId) ? SdkMgr.getInst().getPropStr(BLIZZARD_REGION_ID, "CN") : regionId);
    		
    		obj.put("environmentType", blzAccount.getEnvironmentType().getValue());
    		obj.put("version", blzAccount.getVersion());
    		obj.put("accountName", blzAccount.getAccountName());
    		obj.put("battleTag", blzAccount.getBattleTag());
    		obj.put("bnetGuestID", blzAccount.getBnetGuestId());
    		obj.put("displayName", blzAccount.getDisplayName());
    		extendFuncCall(obj.toString());
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
		saveClientLog("authenticateBlizzardAccount", String.valueOf(RESULT_SUCC), null, null);
    }
    
    /**
     * Shared failure callback; code is a local negative code, an SDK code, the bind reply's code,
     * or 0 for a non-JSON reply.
     */
    private void authFailCb(int result, int code, String msg){
    	JSONObject obj = new JSONObject();
    	
    	try {
    		obj.put("methodId", "authenticateBlizzardAccount");
    		obj.put("result", result);
    		obj.put("blizzardCode", code);
    		obj.put("blizzardMsg", msg);
    		extendFuncCall(obj.toString());
    	} catch (JSONException e1) {
    		e1.printStackTrace();
    	}
		saveClientLog("authenticateBlizzardAccount", String.valueOf(result), String.valueOf(code), msg);
    }
    
    /**
     * Writes one step record; putOpt drops a null code or msg. Example:
     * ("setBattleTag","1",null,null) logs
     * {"step":"setBattleTag","func":"extendFuncCall.setBattleTag","unisdk_code":"1"}.
     */
    private void saveClientLog(final String methodId, final String result, final String code, final String msg){
    	saveClientLog("step", methodId, "func", "extendFuncCall." + methodId, "unisdk_code", result, "raw_code", code, "raw_msg", msg);
    }
    
    /**
     * Arguments are read as key/value pairs; an odd final key is ignored because the loop stops
     * before length-1, and fewer than two arguments log nothing.
     */
    private void saveClientLog(String... paramPairs) {
    	try {
    		if (paramPairs != null && paramPairs.length > 1) {
            	JSONObject json = new JSONObject();
                for (int i = 0; i < paramPairs.length - 1; i+=2) {
                	json.putOpt(paramPairs[i], paramPairs[i + 1]);
                }
    			super.saveClientLog(null, json.toString());
        	}
		} catch (Exception e) {
			UniSdkUtils.d(TAG, "saveClientLog exception:" + e.getMessage());
		}
    }

    /**
     * Logout, manager, user info upload and order check do nothing for this channel.
     */
    @Override
    public void logout() {
        
    }
    
    @Override
    public void openManager() {
    	
    }
    
    @Override
    public void upLoadUserInfo() {
    	
    }
    
    @Override
    public void checkOrder(OrderInfo orderInfo) {
    	
    }
}
