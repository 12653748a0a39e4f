/*
 * Connects the game to the CGSdk library: it installs the SDK once per process, logs the player
 * in, and forwards analytics events and user properties to ThinkingGame and, for mapped events, to
 * Adjust. Until install succeeds, the static send methods queue their calls in mEventBuffer as
 * EventDefine entries. The install callback then sets mIsInit and replays that queue through the
 * same methods. Login results reach the caller through ICaltaNixResult.onLogin, with the fpid and
 * an ext object on success or a null fpid on failure. mEventBuffer and mIsInit are static and
 * shared by all instances, while the listener, fpid and login flags belong to each instance.
 */
package lansavan.cd.sdk.caltanix;

import android.app.Activity;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.CGSwitchAccountStatus;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lansavan.cd.sdk.analytics.AdjustTokenMap;
import lansavan.cd.sdk.analytics.AnalyticsCenter;
import lansavan.cd.sdk.analytics.EventDefine;
import lansavan.cd.sdk.log.LogCenter;

public class CaltaNixCenter implements CGAccount.Delegate {
    /**
     * Holds calls made before install succeeds; flushBuffer replays them in insertion order.
     */
    private static ArrayList<EventDefine> mEventBuffer = new ArrayList<>();
    /**
     * Set only in the install success callback and never cleared.
     */
    private static boolean mIsInit;
    private ICaltaNixResult mListener;
    private String mFpid;

    /**
     * Becomes true on the first successful login of this instance; after that, login errors are
     * only logged.
     */
    private boolean mIsLogined;
    /**
     * Set only when no cached user exists and a visitor (Express) login starts; it makes
     * onLoginSuccess call logNewUser instead of logUserLogin.
     */
    private boolean mIsNewUser;

    public void init(final Activity activity, ICaltaNixResult listener) {
        mListener = listener;
        // Each game screen reaches the SDK's onCreate. Install runs only once per process: a later
        // init only swaps the listener, so login is not repeated.
        CGSdk.onCreate(activity, null);
        if (!mIsInit) {
            CGSdk.install(new CGSettings.Build()
                            .setPlatformType(CGSettings.PlatformType.android)
                            .builder(),
                    new CGSdk.OnInstallSdkListener() {
                        @Override
                        public void onSuccess() {
                            LogCenter.eTest("century game sdk init success");
                            CGSdk.startGameServer();
                            login();
                            // The flag must be true before flushBuffer runs; otherwise each
                            // replayed call would see it false and append to the list being
                            // iterated, which throws ConcurrentModificationException.
                            mIsInit = true;
                            flushBuffer();

                            // Attribution polling starts only after a successful install.
                            AdjustController.init(activity);
                        }

                        @Override
                        public void onError(CGError cgError) {
                            // On install failure the listener gets onLogin(null, null). mIsInit
                            // stays false, so a later init retries install and calls keep
                            // buffering.
                            if (mListener != null) {
                                mListener.onLogin(null, null);
                            }
                            LogCenter.eTest("century game sdk init failed: " + cgError.toJsonString());
                        }
                    });
        }
    }

    /**
     * Null until onLoginSuccess receives a non-null session.
     */
    public String getFpid() {
        return mFpid;
    }

    public static String getUserDistinctId() {
        return CGThinkinggameHelper.getInstance().getDistinctId();
    }

    /**
     * Traces the event to ThinkingGame and, when AdjustTokenMap maps the name to a token, also
     * tracks an Adjust event. An empty name is dropped, even before init.
     */
    public static void sendEvent(String eventName, JSONObject eventValue) {
        if (TextUtils.isEmpty(eventName)) return;
        if (!mIsInit && mEventBuffer != null) {
            mEventBuffer.add(new EventDefine(EventDefine.EventType.EVENT_NORMAL, eventName, eventValue));
            return;
        }

        CGThinkinggameHelper.getInstance().TGTrace(eventName, eventValue);

        //send adjust
        String token = AdjustTokenMap.getEventToken(eventName);
        if (!TextUtils.isEmpty(token)) {
            // Example: {"publisher_revenue":0.5} gives an Adjust event with revenue 0.5 USD. A
            // null eventValue or a missing key throws, and the catch sends the plain token event
            // instead.
            if (token.equals("wdnl73")) {
                // this event carries revenue; fall back to a plain event when it is missing
                try {
                    double revenue = eventValue.getDouble("publisher_revenue");
                    AdjustEvent adjustEvent = new AdjustEvent(token);
                    adjustEvent.setRevenue(revenue, "USD");
                    Adjust.trackEvent(adjustEvent);
                } catch (JSONException | NullPointerException e) {
                    CGAdjustHelper.getInstance().adjustTrackEvent(token);
                }
            } else {
                CGAdjustHelper.getInstance().adjustTrackEvent(token);
            }
        }
    }

    /**
     * Each property call buffers like sendEvent, storing "" as the name because properties have
     * none; null input is ignored before and after init.
     */
    public static void userPropertySet(JSONObject userProperty) {
        if (userProperty == null) return;
        if (!mIsInit && mEventBuffer != null) {
            mEventBuffer.add(new EventDefine(EventDefine.EventType.PROPERTY_SET, "", userProperty));
            return;
        }
        CGThinkinggameHelper.getInstance().TGUserSet(userProperty, CGThinkinggameHelper.SetUserType.USER_SET);
    }

    public static void userPropertySetOnce(JSONObject userProperty) {
        if (userProperty == null) return;
        if (!mIsInit && mEventBuffer != null) {
            mEventBuffer.add(new EventDefine(EventDefine.EventType.PROPERTY_SETONCE, "", userProperty));
            return;
        }
        CGThinkinggameHelper.getInstance().TGUserSet(userProperty, CGThinkinggameHelper.SetUserType.USER_SETONCE);
    }

    public static void userPropertyAdd(JSONObject userProperty) {
        if (userProperty == null) return;
        if (!mIsInit && mEventBuffer != null) {
            mEventBuffer.add(new EventDefine(EventDefine.EventType.PROPERTY_ADD, "", userProperty));
            return;
        }
        CGThinkinggameHelper.getInstance().TGUserSet(userProperty, CGThinkinggameHelper.SetUserType.USER_ADD);
    }

    /**
     * Removes developerPayload before passing the receipt on, so
     * {"orderId":"a","developerPayload":"b"} becomes {"orderId":"a"}. Unparsable info is printed
     * and nothing is sent; empty arguments return quietly.
     */
    public void sendPayInfo(String info, String paymentServerUrl) {
        if (TextUtils.isEmpty(info) || TextUtils.isEmpty(paymentServerUrl)) return;
        try {
            JSONObject jsonObject = new JSONObject(info);
            if (jsonObject.has("developerPayload")) jsonObject.remove("developerPayload");
            info = jsonObject.toString();
            CGGoogleiabHelper.getInstance().paymentServerApi(info, paymentServerUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void login() {
        // The delegate is registered before login so that the success or error callback reaches
        // this instance.
        CGAccount.getInstance().setDelegate(this);
        if (CGAccount.getInstance().isUserLoggedIn()) {
            LogCenter.eTest("login caltanix from cache");
            CGAccount.getInstance().login(CGAccountType.Cache);
        } else {
            LogCenter.eTest("login caltanix by visitor");
            mIsNewUser = true;
            CGAccount.getInstance().login(CGAccountType.Express);
        }
    }

    /**
     * Routes each entry back through the public methods, which send directly once mIsInit is true.
     * A null entry ends the replay, and the entries after it are not sent.
     */
    public void flushBuffer() {
        if (mEventBuffer != null && mEventBuffer.size() > 0) {
            for (EventDefine eventDefine : mEventBuffer) {
                if (eventDefine == null) return;
                if (eventDefine.CurEventType == EventDefine.EventType.EVENT_NORMAL) {
                    sendEvent(eventDefine.CurEventName, eventDefine.CurEventValue);
                } else if (eventDefine.CurEventType == EventDefine.EventType.PROPERTY_SET) {
                    userPropertySet(eventDefine.CurEventValue);
                } else if (eventDefine.CurEventType == EventDefine.EventType.PROPERTY_ADD) {
                    userPropertyAdd(eventDefine.CurEventValue);
                } else if (eventDefine.CurEventType == EventDefine.EventType.PROPERTY_SETONCE) {
                    userPropertySetOnce(eventDefine.CurEventValue);
                }
            }
        }
    }

    /*   Override Class CGAccount.Delegate   **/
    @Override
    public void onCgIdAutoLogin(String cgId, String authToken, String tips) {
    }

    @Override
    public void onLoginSuccess(CGSessionBase session) {
        mIsLogined = true;
        // The distinct id is recorded even when session is null; the listener is notified only for
        // a non-null session.
        AnalyticsCenter.setTGANormal("u_tga_distinctid", CGThinkinggameHelper.getInstance().getDistinctId());
        if (session != null) {
            mFpid = session.getFpid();
            if (mIsNewUser) {
                LogCenter.eTest("login caltanix by visitor success: " + mFpid);
                CGSdk.logNewUser(mFpid);
            } else {
                LogCenter.eTest("login caltanix from cache success: " + mFpid);
                CGSdk.logUserLogin(mFpid);
            }
            UserInfo userInfo = new UserInfo();
            // Only the fpid is filled in; the other fields are passed empty.
            userInfo.update("", mFpid, "", "", "", false);
            CGSdk.logUserInfoUpdate(userInfo);
            JSONObject ext = new JSONObject();
            try {
                // ext carries the fpid under u_sdk_fpid for the listener.
                ext.put("u_sdk_fpid", mFpid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mListener != null) {
                mListener.onLogin(mFpid, ext);
            }
        }
    }

    @Override
    public void onLoginError(CGError cgError) {
        // Reports to the listener only if this instance never logged in, so an error after a
        // success is only logged.
        if (!mIsLogined) {
            if (mListener != null) {
                JSONObject error = new JSONObject();
                try {
                    // The caller receives the numeric code plus the full error JSON as errorInfo.
                    error.put("errorCode", cgError.getErrCode());
                    error.put("errorInfo", cgError.toJsonString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mListener.onLogin(null, error);
            }
        }
        LogCenter.e("login failed");
    }

    /**
     * This and the following callbacks are empty, so account events other than login success and
     * login error have no effect here.
     */
    @Override
    public void onLogout() {

    }

    @Override
    public void onCloseUserCenter() {

    }

    @Override
    public void onBindAccountSuccess(CGSessionBase cgSessionBase) {

    }

    @Override
    public void onBindAccountError(CGError cgError) {

    }

    @Override
    public void onBindSocialInfo(boolean b, JSONArray jsonArray) {

    }

    @Override
    public void onSwitchPGSAccountStatus(CGSwitchAccountStatus cgSwitchAccountStatus, CGAccountType cgAccountType, boolean b, String s, String s1) {

    }

    @Override
    public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> list) {

    }

    @Override
    public void onCountryCallingCodeError(CGError cgError) {

    }

    @Override
    public void onSendSmsCodeSuccess(String s) {

    }

    @Override
    public void onSendSmsCodeError(CGError cgError) {

    }

    @Override
    public void onResetMobilePasswordSuccess(String s) {

    }

    @Override
    public void onResetMobilePasswordError(CGError cgError) {

    }

    @Override
    public void onResetPasswordPending(String s) {

    }

    @Override
    public void onResetPasswordError(CGError cgError) {

    }

    @Override
    public void onBindOrLoginSuccess(boolean b, CGSessionBase cgSessionBase) {

    }

    @Override
    public void onBindOrLoginError(CGError cgError) {

    }

    @Override
    public void onBindOrLoginWithConfirm(String s) {

    }
}
