/*
 * Wraps the Adjust SDK as one marketing helper. initialize reads a JSON config, builds an
 * AdjustConfig with its callbacks and starts Adjust; after that, the lifecycle, login, user-info
 * and trace-data hooks become Adjust sessions, events and ad-revenue reports. Attribution arrives
 * through a callback that writes the adid, install source, campaign and a full JSON copy into
 * local storage, and the getters read those keys back, asking the live SDK when storage is empty.
 * User id, role id and the latest click label are static and are filled by different hooks, so
 * what an event or revenue report carries depends on whether login and user-info updates have
 * already run. Deeplink sharing, payload and activity-result work goes to a presenter built in the
 * constructor.
 */
package com.caltanix.sdk.marketing.adjust;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.oaid.AdjustOaid;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.CGAdjustInnerPeresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.IDeeplinkmPresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGAdjustHelper extends BaseMarketingHelper {
    private static final String LOG_TAG = CGAdjustHelper.class.getSimpleName();
    /**
     * Yields the string "7.0.6.0.0", which initialize only writes to the log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.6.0", 0);

    /**
     * Storage key for the Adjust device id; the attribution callback and getAdjustId write it, and
     * getAdjustId reads it first.
     */
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";

    /**
     * These three are static and shared by every caller: onUserLogin sets mUid, onUserInfoUpdate
     * sets mRoleId and the attribution callback sets adjustClickLabel, while the revenue reports
     * and the login hook read them.
     */
    private static String mUid;
    private static String mRoleId;
    private static String adjustClickLabel;

    /**
     * Receives click-label messages; while it is null the label is still kept but is not
     * delivered.
     */
    private static OnReceiveMarketingMessageListener marketingListener = null;

    /**
     * Filled by initialize: app_token and first_launch_event_token are required, while
     * newUserEventToken stays null and resend stays false when their keys are absent.
     */
    private String appToken;
    private String firstLaunchEventToken;
    private String newUserEventToken;
    private boolean isResendEventEnabled;

    //是否打印log
    private boolean debug = false;

    /**
     * Cache for getCampaign; once it holds a non-empty value, storage is no longer read.
     */
    private String campaign = null;

    private IDeeplinkmPresenter mPresenter;

    /**
     * The constructor is private, so the single instance below is the only one; the presenter is
     * wrapped by AopInvocationHandler before it is stored, and every deeplink method calls through
     * that wrapper.
     */
    private CGAdjustHelper() {
        mPresenter = AopInvocationHandler.newInstance(new CGAdjustInnerPeresenter());
    }

    public static OnReceiveMarketingMessageListener getMarketingListener() {
        return marketingListener;
    }

    public static void registerMarketingListener(OnReceiveMarketingMessageListener marketingListener) {
        CGAdjustHelper.marketingListener = marketingListener;
    }

    /**
     * Called with "adjust" as the provider name, the attribution click label as eventName and the
     * current user id.
     */
    public interface OnReceiveMarketingMessageListener extends Proguard {
        void onReceiveMarketingMessage(String customValueProviderName, String eventName, String uId);
    }


    /**
     * Returns the eagerly built singleton, which exists as soon as the class is loaded.
     */
    public static CGAdjustHelper getInstance() {
        return instance;
    }

    /**
     * Must run before the tracking methods, because Adjust.onCreate happens only near the end. A
     * missing app_token or first_launch_event_token, or a signature block lacking any of its five
     * longs, makes a get call throw; that aborts before onCreate and leaves helperInitialized
     * unset. The order matters: every option and callback goes onto adjustConfig first, then
     * Adjust.onCreate takes it, then offline mode is applied, and only then are the inherited
     * helperConfig and helperInitialized set.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        // These two logs pass through traceRum before "enable" is read below, so they appear only
        // if debug is already true from an earlier call.
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("adjust helper init with config data, adjust library version = " + Adjust.getSdkVersion()).build());
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // All five stay 0 unless a signature block is present; the secretId > 0 test further down
        // then skips setAppSecret.
        long secretId, info1, info2, info3, info4;
        secretId = info1 = info2 = info3 = info4 = 0;
        appToken = config.getString("app_token");
        firstLaunchEventToken = config.getString("first_launch_event_token");
        if (config.has("new_user_event_token")) {
            newUserEventToken = config.getString("new_user_event_token");
        }
        if (config.has("enable_resend_event")) {
            isResendEventEnabled = config.getBoolean("enable_resend_event");
        }
        // The OAID choice is made before Adjust.onCreate below; a missing key counts as false and
        // turns OAID reading off.
        if (config.has("enable_open_oaid") && config.getBoolean("enable_open_oaid")) {
            AdjustOaid.readOaid(ContextConstantUtils.getActiveContext());
        } else {
            AdjustOaid.doNotReadOaid();
        }
        // This flag only gates this helper's own traceRum output, not Adjust's logging.
        if (config.has("enable")) {
            this.debug = config.getBoolean("enable");
        }

        //初始化DP
        if (config.has("deeplink")){
            // Only a config with a "deeplink" key reaches the presenter, and the whole config
            // object is passed, not just that key.
            if (mPresenter != null) {
                mPresenter.initialize(config);
            }
        }

        if (config.has("signature")) {
            JSONObject jsonObject = config.getJSONObject("signature");
            secretId = jsonObject.getLong("secretId");
            info1 = jsonObject.getLong("info1");
            info2 = jsonObject.getLong("info2");
            info3 = jsonObject.getLong("info3");
            info4 = jsonObject.getLong("info4");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("adjust signature loaded").build());
        }

        String env = RuntimeConstantsUtils.getEnvironment();
        // During an SDK verification run the environment is forced to sandbox, whatever
        // RuntimeConstantsUtils reports.
        if (VerificationUtils.isSdkVerifyCheckStart()) {
           env = AdjustConfig.ENVIRONMENT_SANDBOX;
        }
        AdjustConfig adjustConfig = new AdjustConfig(ContextConstantUtils.getActiveContext(), appToken, env);
        // Adjust's own logging is verbose whatever the debug flag says.
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        //关闭Adjust本身的缓存机制
        adjustConfig.setEventBufferingEnabled(false);
        adjustConfig.setSendInBackground(true);
        String metaDataFbAppId = SystemUtil.getMetaData("com.facebook.sdk.ApplicationId");
        if (!TextUtils.isEmpty(metaDataFbAppId)) {
            // replace removes every "fb" in the string, so a meta-data value "fb123456" becomes
            // "123456" before it is handed to Adjust.
            metaDataFbAppId = metaDataFbAppId.replace("fb", "");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs(String.format("adjust setFbAppId : %s", metaDataFbAppId)).build());
            adjustConfig.setFbAppId(metaDataFbAppId);
        }
        // Each of the four tracking callbacks below logs the raw Adjust response and forwards it
        // through VerificationUtils.FunctionSendToPc, with 1 as the last argument on success and 0
        // on failure.
        adjustConfig.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs(String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse)).build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse), 1);
            }
        });

        // Fires for deferred deeplinks: the link is first handed back to Adjust through
        // appWillOpenUrl and then parsed by the presenter, and returning true lets the Adjust SDK
        // go on to open it.
        adjustConfig.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs(String.format("adjust setOnDeeplinkResponseListener deeplink: %s", deeplink)).build());
                appWillOpenUrl(deeplink);
                if (mPresenter != null){
                   mPresenter.parseDelayDeeplinkPayload(deeplink);
                }
                return true;
            }
        });

        adjustConfig.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs(String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse)).build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse), 0);
            }
        });
        adjustConfig.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs(String.format("adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse)).build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse), 1);
            }
        });
        adjustConfig.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs(String.format("adjust OnSessionTrackingFailed: %s", sessionFailureResponseData.jsonResponse)).build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust OnSessionTrackingFailed: %s", sessionFailureResponseData.jsonResponse), 0);
            }
        });

        // A failing channel lookup is caught and printed, so initialization continues without a
        // default tracker; an empty channel also leaves the tracker unset.
        try{
            String channel = ChannelUtil.getChannel(ContextConstantUtils.getActiveContext());
            if (!TextUtils.isEmpty(channel)){
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs(String.format("adjust track: %s", channel)).build());
                adjustConfig.setDefaultTracker(channel);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        if (secretId > 0){
            adjustConfig.setAppSecret(secretId, info1, info2, info3, info4);
        }

        // Asks Adjust to include cost data in attribution; that is where the costType, costAmount
        // and costCurrency read in saveAdjustAttribution come from.
        adjustConfig.setNeedsCost(true);

        adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("adjustAttribution = %s", adjustAttribution.toString())).build());

                // Saving the adid here lets getAdjustId answer from storage without asking the
                // SDK.
                if (adjustAttribution.adid != null) {
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adjustAttribution.adid);
                }
                //adjust.clicklabel
                if (adjustAttribution.clickLabel != null) {
                    // The label is kept in a static even when no one can take it yet, and if there
                    // is no uid now, onUserLogin delivers it after login. Here the uid comes from
                    // ContextConstantUtils, not from mUid.
                    adjustClickLabel = adjustAttribution.clickLabel;
                    if (ContextConstantUtils.getCurrentUser().getUid() != null && marketingListener != null) {
                        marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, ContextConstantUtils.getCurrentUser().getUid());
                    }
                }
                // Runs on every attribution change, so each new attribution overwrites the stored
                // keys.
                CGAdjustHelper.this.saveAdjustAttribution(adjustAttribution);
            }
        });

        Adjust.onCreate(adjustConfig);
        // Offline mode is set at start only when the offline feature is on and no network is
        // available; netWorkConnection switches it later.
        if (ContextConstantUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Adjust.setOfflineMode(true);
        }
        helperConfig = config;
        helperInitialized = true;
    }

    /**
     * Writes up to four storage keys from one attribution: install_source_network, install_source,
     * adjust_attribution and adjust_attribution_all. A null attribution, which
     * Adjust.getAttribution can return before any exists, is logged and stores nothing. Empty
     * fields are skipped, so an empty value never overwrites one stored earlier.
     */
    private void saveAdjustAttribution(AdjustAttribution adjustAttribution) {
        if (adjustAttribution == null) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("saveAdjustAttribution is null").build());
            return;
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .eTag("onReceiveMarketingMessage")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("saveAdjustAttribution = %s", adjustAttribution.toString())).build());

        String network = adjustAttribution.network;
        String trackerName = adjustAttribution.trackerName;
        String campaign = adjustAttribution.campaign;
        String fbInstallReferrer = adjustAttribution.fbInstallReferrer;
        // Only the campaign stored under adjust_attribution is swapped. With network
        // "Unattributed" in any case and a non-empty fbInstallReferrer, the referrer is saved as
        // the campaign, while the JSON copy below still records the attribution's own campaign.
        if ("unattributed".equalsIgnoreCase(network) && !TextUtils.isEmpty(fbInstallReferrer)) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("fbInstallReferrer = %s", fbInstallReferrer)).build());
            campaign = fbInstallReferrer;
        }
        if (!TextUtils.isEmpty(network)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source_network", network);
        }
        if (!TextUtils.isEmpty(trackerName)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source", trackerName);
        }
        if (!TextUtils.isEmpty(campaign)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution", campaign);
        }

        // With org.json, putting a null value removes the key, so fields Adjust left null are
        // absent from the stored JSON rather than written as null.
        JSONObject object = new JSONObject();
        try {
            object.put("trackerToken", adjustAttribution.trackerToken);
            object.put("trackerName", adjustAttribution.trackerName);
            object.put("network", adjustAttribution.network);
            object.put("campaign", adjustAttribution.campaign);
            object.put("adgroup", adjustAttribution.adgroup);
            object.put("creative", adjustAttribution.creative);
            object.put("clickLabel", adjustAttribution.clickLabel);
            object.put("adid", adjustAttribution.adid);
            object.put("costType", adjustAttribution.costType);
            // costAmount has its own try: if put rejects the value, for example a non-finite
            // number, 0 is written instead and the remaining fields are still stored.
            try {
                object.put("costAmount", adjustAttribution.costAmount);
            } catch (Exception e) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(String.format("adjustAttribution.costAmount error = %s", e.getMessage())).build());
                object.put("costAmount", 0);
            }
            object.put("costCurrency", adjustAttribution.costCurrency);
            object.put("fbInstallReferrer", adjustAttribution.fbInstallReferrer);
            // The JSON copy is stored only if no put before it threw.
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overrides the base tracer so that output reaches LogUtil.terminal only when the "enable"
     * config flag has set debug; a null log is ignored.
     */
    @Override
    public void traceRum(final CGNormalReportLog log) {
        if (log != null && this.debug) {
            LogUtil.terminal(log);
        }
    }

    /**
     * A null or empty token is ignored rather than passed to Adjust.
     */
    public void setPushToken(String pushToken) {
        if (!TextUtils.isEmpty(pushToken)) {
            Adjust.setPushToken(pushToken, ContextConstantUtils.getActiveContext());
        }
    }

    /**
     * Storage is checked first, then Adjust.getAdid(). Whichever gives a non-empty value is saved
     * back under KEY_ADJUST_ID, and null comes back if neither has one, as before Adjust has
     * assigned an adid.
     */
    public String getAdjustId() {
        String adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, null);
        if (TextUtils.isEmpty(adjustId)) {
            adjustId = Adjust.getAdid();
        }
        if (!TextUtils.isEmpty(adjustId)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adjustId);
        }
        return adjustId;
    }

    public void reportAdRevenueToAdjust(String adRevenueType, Double revenue, String currency) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("reportAdRevenueToAdjust call: advervenuetype:%s, %s,%s", adRevenueType, String.valueOf(revenue), currency));

        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(adRevenueType);
        // Revenue is read in millionths of the currency unit, so 2,500,000 becomes 2.5. A null
        // revenue throws when it is unboxed.
        adjustAdRevenue.setRevenue(revenue.doubleValue() / 1000000, currency);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * Unlike reportAdRevenueToAdjust, this passes revenue on unscaled. user_id and role_id are
     * attached only after onUserLogin and onUserInfoUpdate have stored them, and distinct_id only
     * when the device yields one.
     */
    public void reportAdAdmobRevenueToAdjust(Double revenue, String currency, String networkName, String adUnit) {
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
        String distinct_id = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("reportAdAdmobRevenueToAdjust call: mUid:%s,mRoleId：%s", mUid, mRoleId));
        if (!TextUtils.isEmpty(mUid)) {
            adjustAdRevenue.addCallbackParameter("user_id", mUid);
        }
        if (!TextUtils.isEmpty(mRoleId)) {
            adjustAdRevenue.addCallbackParameter("role_id", mRoleId);
        }
        if (!TextUtils.isEmpty(distinct_id)) {
            adjustAdRevenue.addCallbackParameter("distinct_id", distinct_id);
        }
        adjustAdRevenue.setRevenue(revenue, currency);
        adjustAdRevenue.setAdRevenueNetwork(networkName);
        adjustAdRevenue.setAdRevenueUnit(adUnit);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * Takes the same callback parameters as the AdMob path, but the currency is fixed to USD and a
     * placement is added.
     */
    public void reportAdMaxRevenueToAdjust(Double revenue, String networkName, String adUnit, String placement) {
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
        String distinct_id = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());

        if (!TextUtils.isEmpty(mUid)) {
            adjustAdRevenue.addCallbackParameter("user_id", mUid);
        }
        if (!TextUtils.isEmpty(mRoleId)) {
            adjustAdRevenue.addCallbackParameter("role_id", mRoleId);
        }
        if (!TextUtils.isEmpty(distinct_id)) {
            adjustAdRevenue.addCallbackParameter("distinct_id", distinct_id);
        }
        adjustAdRevenue.setRevenue(revenue, "USD");
        adjustAdRevenue.setAdRevenueNetwork(networkName);
        adjustAdRevenue.setAdRevenueUnit(adUnit);
        adjustAdRevenue.setAdRevenuePlacement(placement);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * The JSON goes to Adjust as it is; it must not be null, since the log line calls toString on
     * it first.
     */
    public void reportAdRevenueMopubToAdjust(String adRevenueType, JSONObject jsonRevenueInf) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("reportAdRevenueToAdjust call: advervenuetype:%s,%s", adRevenueType, jsonRevenueInf.toString()));

        Adjust.trackAdRevenue("mopub", jsonRevenueInf);
    }

    /**
     * Sends a bare event with no callback parameters; onTraceData uses it when no info object is
     * given.
     */
    @ApiAnnotation(clazz = "CGAdjustHelper")
    public void adjustTrackEvent(String token) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("adjust helper trace event token = " + token).build());

        Adjust.trackEvent(new AdjustEvent(token));
    }

    /**
     * Every map entry becomes a callback parameter, and a null or empty map sends the bare event.
     * The log line lists entries as "key:value," in HashMap iteration order, so {"a":"1"} logs as
     * "a:1,".
     */
    @ApiAnnotation(clazz = "CGAdjustHelper")
    public void adjustTrackEvent(String token, HashMap<String, String> params) {
        AdjustEvent event = new AdjustEvent(token);
        StringBuilder sb = new StringBuilder();
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                sb.append(key);
                sb.append(":");
                sb.append(params.get(key));
                sb.append(",");
                event.addCallbackParameter(key, params.get(key));
            }
        }
        // This log is tagged with ADJUST_MODULE, while the other logs here use MARKETING_MODULE.
        traceRum(
                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADJUST_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("adjustTrackEvent")
                        .logs(sb.toString()
                        ).build());

        Adjust.trackEvent(event);
    }

    /**
     * Returns the cached value, else the stored install_source, which saveAdjustAttribution writes
     * from the tracker name. When both are empty, it asks Adjust for the current attribution so
     * that storage gets filled.
     */
    public String getCampaign() {
        if (TextUtils.isEmpty(campaign)) {
            campaign = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "install_source", null);
            if (TextUtils.isEmpty(campaign)) {
                saveAdjustAttribution(Adjust.getAttribution());
            }
        }
        return campaign;
    }

    /**
     * Reads the JSON written by saveAdjustAttribution; when nothing is stored, it asks Adjust for
     * the current attribution and saves it.
     */
    public String getAdjustAttribution() {
        String attributionData = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", null);
        if (TextUtils.isEmpty(attributionData)) {
            saveAdjustAttribution(Adjust.getAttribution());
        }
        return attributionData;
    }

    /**
     * True when the stored adjust_attribution campaign, lowercased, contains any of the four
     * markers. "Spring_VO_Test" lowercases to "spring_vo_test" and matches "_vo_", while an empty
     * or missing campaign gives false.
     */
    public boolean isHighQualityUserFromAds() {
        String campaign = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "adjust_attribution", null);
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("isHighQualityUser = " + (!TextUtils.isEmpty(campaign) ? campaign : "null")).build());

        return !TextUtils.isEmpty(campaign) &&
                (campaign.toLowerCase(Locale.getDefault()).contains("_vo_") ||
                        campaign.toLowerCase(Locale.getDefault()).contains("_aeo_") ||
                        campaign.toLowerCase(Locale.getDefault()).contains("_2.5_") ||
                        campaign.toLowerCase(Locale.getDefault()).contains("_3.0_"));
    }

    //--------------------------------------------------------------------------------------------------
    //outter event listener
    //--------------------------------------------------------------------------------------------------
    @Override
    public void netWorkConnection(boolean isConnected) {
        // Acts only when offline mode is enabled for the SDK: losing the connection puts Adjust
        // offline, and regaining it turns offline mode off.
        if (ContextConstantUtils.isOffLineMode()) {
            Adjust.setOfflineMode(!isConnected);
        }
    }

    /**
     * Forwards Activity pause and resume to Adjust, which uses them to track sessions.
     */
    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    /**
     * Stores the uid for later events and revenue reports. If a click label arrived before login,
     * it is delivered to the listener now; a null uid delivers nothing.
     */
    @Override
    public void onUserLogin(String uId) {
        mUid = uId;
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("Adjust helper onUserLogin." + mUid).build());
        if (mUid != null && adjustClickLabel != null ) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("Adjust helper onReceiveMarketingMessage.").build());
            if(marketingListener!=null){
                marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, mUid);
            }
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("UserInfo." + userInfo.toString()).build());
        // The first-launch event goes out only once per install, guarded by the stored
        // ADJUST_FIRST_OPEN_SEND flag. The exception is when enable_resend_event is true, in which
        // case it is sent on every user info update. "fpid" takes whatever onUserLogin stored in
        // mUid, so the value depends on login having run first.
        // mRoleId is refreshed on every update, so the ad revenue callbacks carry the current role.
        mRoleId = userInfo.getGameUserId();
        // While the flag is unset the event goes out whatever resend says; once it is set, only
        // resend = true sends it again.
        if (!LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), ADJUST_FIRST_OPEN_SEND, false) || isResendEventEnabled) {
            HashMap<String, String> params = new HashMap<>();
            params.put("fpid", mUid);
            String distinct_id = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
            if (!TextUtils.isEmpty(distinct_id)) {
                params.put("distinct_id", distinct_id);
            }
            if (!TextUtils.isEmpty(mRoleId)) {
                params.put("role_id", mRoleId);
            }
            adjustTrackEvent(firstLaunchEventToken, params);
            // The flag is saved after tracking even when resend is on, so switching resend off
            // later stops the repeats.
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), ADJUST_FIRST_OPEN_SEND, Boolean.TRUE);
        }
    }

    /**
     * Nothing is sent when no new_user_event_token was configured, and fpid is attached only for a
     * non-empty uid.
     */
    @Override
    public void onNewUser(String uId) {
        if (TextUtils.isEmpty(newUserEventToken)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(uId)) {
            params.put("fpid", uId);
        }
        String distinct_id = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        if (!TextUtils.isEmpty(distinct_id)) {
            params.put("distinct_id", distinct_id);
        }
        adjustTrackEvent(newUserEventToken, params);
    }

    @Override
    public void onTraceData(String eventName, JSONObject info, int whichDataChannel) {
        // 0x10 is the Adjust data channel bit, -1 stands for all channels
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format("[acme sdk] adjust onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d", whichDataChannel, (whichDataChannel & 0x10))).build());
        // The -1 check must come before the bit test: -1 has every bit set, so it would otherwise
        // pass the 0x10 test. With 0x11 the event is tracked here, and with 0x01 it is not.
        if (whichDataChannel == -1) {
            return;
        }

        if ((whichDataChannel & 0x10) != 0) {
            if (info == null) {
                this.adjustTrackEvent(eventName);
            } else {
                // Each value is read with getString; a key whose value throws is left out and the
                // rest are still sent.
                Iterator<String> keys = info.keys();
                HashMap<String, String> params = new HashMap<>();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        params.put(key, info.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every value now travels as a string, so info {"level":3} sends level as "3".
                adjustTrackEvent(eventName, params);
            }
        }
    }

    /**
     * Built when the class loads. Static fields initialize in source order, so LOG_TAG and the
     * fields above are set by then, and the presenter exists before getInstance is first used.
     */
    private static final CGAdjustHelper instance = new CGAdjustHelper();

    /**
     * Storage key for the boolean that onUserInfoUpdate checks and then sets.
     */
    private static final String ADJUST_FIRST_OPEN_SEND = "ADJUST_FIRST_OPEN_SEND";

    /**
     * Handed to the presenter through setAdjustDeepLinkDelegate; each callback carries a CGError
     * next to any result.
     */
    public interface AdjustDeepLinkDelegate {
        void OnRequestPayloadCallback(String payload, CGError error);
        void OnBuildShortLinkCallback(String url, CGError error);
        void OnShareToMessengerCallback(CGError error);
    }

    /**
     * This method and the four after it only delegate to mPresenter, logging through traceRum
     * instead when it is null.
     */
    public void setAdjustDeepLinkDelegate(AdjustDeepLinkDelegate delegate){
        if(mPresenter != null){
            mPresenter.setAdjustDeepLinkDelegate(delegate);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("setAdjustDeepLinkDelegate Presenter is null.").build());
        }
    }

    public void buildShortDynamicLink(ShortDynamicLinkBean dynamicLinkBean){
        if(mPresenter != null){
            mPresenter.buildShortDynamicLink(dynamicLinkBean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("buildShortDynamicLink Presenter is null.").build());
        }
    }

    /**
     * Activity results are passed to the presenter unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mPresenter != null){
            mPresenter.onActivityResult(requestCode,resultCode,data);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("onActivityResult Presenter is null.").build());
        }
    }

    public void requestPayload(){
        if(mPresenter != null){
            mPresenter.requestPayload();
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("requestPayload Presenter is null.").build());
        }
    }

    public void shareToMessenger(ShortDynamicLinkBean dynamicLinkBean) {
        if (mPresenter != null) {
            mPresenter.shareToMessenger(dynamicLinkBean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("shareToMessenger Presenter is null.").build());
        }
    }

    /**
     *通知Adjust做出关联
     * @param deeplink deeplink
     */
    public void appWillOpenUrl(Uri deeplink) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("appWillOpenUrl deeplink is " + deeplink).build());
        // Passing the URI lets Adjust attribute the open to the link. It is called both from the
        // deferred-deeplink callback and by outside callers.
        Adjust.appWillOpenUrl(deeplink, ContextConstantUtils.getActiveContext());
    }
}
