/*
 * Wraps a consent-management SDK so the host app can show a consent layer and read back the
 * consent choices that were saved. The constructor loads the consent configuration once, including
 * a code id and lists of purpose ids, and caches them in fields. showCmpUI stores the caller's
 * ICMPCallback and, on the main thread, creates the CmpManager the first time or reopens its layer
 * on later calls. This object is registered as every SDK callback, and each SDK event is forwarded
 * to the stored ICMPCallback. When the layer closes, purpose and flag results are saved to local
 * storage and pushed to analytics and attribution helpers by reflection, and
 * getAllCmpPurposeIdStatus later reads those saved results back.
 */
package com.caltanix.sdk.consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import net.consentmanager.sdk.CmpManager;
import net.consentmanager.sdk.common.CmpError;
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback;
import net.consentmanager.sdk.common.callbacks.OnCloseCallback;
import net.consentmanager.sdk.common.callbacks.OnErrorCallback;
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback;
import net.consentmanager.sdk.common.callbacks.OnOpenCallback;
import net.consentmanager.sdk.common.utils.CmpLog;
import net.consentmanager.sdk.consentlayer.model.CmpConfig;
import net.consentmanager.sdk.consentlayer.model.CmpUIConfig;
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all five SDK callback interfaces so a single instance can be passed for every slot of
 * setCallbacks.
 */
public class CGInnerPeresenter implements OnOpenCallback, OnCloseCallback, OnNotOpenedCallback, OnErrorCallback
    , OnButtonClickedCallback
{
    private static final String LOG_TAG = "CGConsentManager";
    /**
     * Local storage key for the JSON map of purpose id to 1 or 0; it is written in
     * onConsentLayerClosed and read in getAllCmpPurposeIdStatus.
     */
    private static final String SAVE_COMO_STATUS = "SP_COMO_STATUS";
    /**
     * The most recent non-null callback passed to showCmpUI; SDK events that arrive while it is
     * null are only logged.
     */
    private ICMPCallback mCallback;
    private int[] mUiPosition = null;

    /**
     * Cache of purpose id to 1 or 0 that is filled from storage or on close; ids from earlier
     * closes stay in it until overwritten.
     */
    JSONObject allPurposeStatus;
    /**
     * The four flag arrays and purposeIds hold purpose ids read from the config JSON and stay null
     * when the config is missing or has no such key.
     */
    private JSONArray analyticsStorage;
    private JSONArray adUserData;
    private JSONArray adStorage;
    private JSONArray adPersonalization;
    private JSONArray purposeIds;
    /**
     * Created lazily on the first successful initAndOpenCmp and then reused, so config changes
     * after that call are not applied.
     */
    private CmpManager cmpManager;
    private String cmpCodeId;

    private final static String serverDomain = "delivery.consentmanager.net";
    private HashMap<String, String> supportLanguageMap;

    /**
     * Maps the device locale to a code the consent layer accepts, falling back to "EN" when the
     * upper-cased code is not a key of supportLanguageMap; for example "de" becomes "DE", while
     * "ja" gives "JA", which is missing, so "EN" is returned.
     */
    private String getAvailableLangCode() {
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        // Any value that contains "zh_", such as "zh_TW", collapses to "ZH" before the map lookup,
        // because the map only has the bare code.
        if (languageCode.contains("zh_")) {
            return "ZH";
        }
        if (supportLanguageMap.containsKey(languageCode.toUpperCase())) {
            return languageCode.toUpperCase();
        }
        return "EN";
    }

    protected CGInnerPeresenter() {
        init();
    }

    private void init() {
        // The language map is built here so that it already exists when getAvailableLangCode runs
        // later from initAndOpenCmp.
        initLanguageMap();
        initCmpConfig();
    }
    private void initCmpConfig() {
        try {
            // A missing value stays null, so the emptiness check below reports it.
            String jsonStr = Objects.toString(ContextConstantUtils.getNormalKV("cmp_code_id"), null);
            // With no config, cmpCodeId stays null, so initAndOpenCmp will later report the UI as
            // not opened.
            if (TextUtils.isEmpty(jsonStr)) {
                CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[CG-CMP-FUNC]: cmp code id is empty!")
                    .build();
                traceRum(cgReportLog);
                return;
            }

            // A parse failure is thrown here before any field is assigned, so a malformed config
            // leaves every field null.
            JSONObject jObject = new JSONObject(jsonStr);
            // An absent code_id becomes "", which the TextUtils.isEmpty check in initAndOpenCmp
            // treats the same way as null.
            cmpCodeId = jObject.optString("code_id", "");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]: cmp code id is:" + cmpCodeId);

            adPersonalization = jObject.optJSONArray("ad_personalization");
            analyticsStorage = jObject.optJSONArray("analytics_storage");
            adStorage = jObject.optJSONArray("ad_storage");
            adUserData = jObject.optJSONArray("ad_personalization");
            purposeIds = jObject.optJSONArray("all_purpose");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the main thread because it is posted there by showCmpUI; every failure path that
     * returns early ends in OnCMPUINotOpen so the caller is always told.
     */
    private void initAndOpenCmp() {
        try {
            Activity currentAct = ContextConstantUtils.getCurrentActivity();
            // Once a manager exists, later calls only reopen the layer and skip the config setup
            // below.
            if (cmpManager != null) {
                cmpManager.openConsentLayer(currentAct);
                return;
            }
            // Returning here leaves cmpManager null, so a later showCmpUI retries the whole setup.
            if (TextUtils.isEmpty(cmpCodeId)) {
                if (mCallback != null) {
                    mCallback.OnCMPUINotOpen();
                }
                CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[CG-CMP-FUNC] cmpCodeId: null")
                    .build();
                traceRum(cgReportLog);
                return;
            }

            // CmpConfig is a shared singleton, so these setters change the config used by the
            // whole SDK process rather than a per-call copy.
            CmpConfig cmpConfig = CmpConfig.INSTANCE;
            cmpConfig.setId(cmpCodeId);
            cmpConfig.setAppName(ContextConstantUtils.gameId + "-android");
            cmpConfig.setDomain(serverDomain);
            String languageCode = getAvailableLangCode();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] languageCode:" + languageCode);
            cmpConfig.setLanguage(languageCode.toUpperCase());
            // Debug mode is on in the "sandbox" environment or whenever the SDK verification check
            // is running; it also turns on verbose SDK logging below.
            boolean isDebug = "sandbox".equals(RuntimeConstantsUtils.getEnvironment());
            if (VerificationUtils.isSdkVerifyCheckStart()) {
                isDebug = true;
            }
            cmpConfig.setDebugMode(isDebug);

            CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("[CG-CMP-FUNC] config:" + cmpConfig.toString())
                .build();
            traceRum(cgReportLog);

            if (isDebug) {
                CmpLog.INSTANCE.setLogLevel(Log.VERBOSE);
            }
            cmpManager = CmpManager.createInstance(currentAct, cmpConfig);
            cmpManager.initialize_2(currentAct,null);
            // Callbacks are registered only after the manager is created, so every callback method
            // below can rely on cmpManager being non-null.
            cmpManager.setCallbacks(this, this, this,this, this);
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.OnCMPUINotOpen();
            }
        }
    }

    /**
     * Each percentage outside the open range 0 to 1 is replaced by 1; for example 0.8 stays 0.8,
     * while 0, 1 or 1.5 all become 1, which is full size.
     */
    protected void setCMPConsentViewSize(Context context, float widthPercentage, float heightPercentage) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]" + (String.format(" setCMPConsentViewSize Call width:%.2f,height:%.2f",widthPercentage,heightPercentage)));

        float widthP = widthPercentage <= 0 || widthPercentage >= 1 ? 1 : widthPercentage;
        float heightP = heightPercentage <= 0 || heightPercentage >= 1 ? 1 : heightPercentage;
        CmpUIConfig.INSTANCE.configureCenterScreen(context, widthP, heightP);
    }

    /**
     * A null callback is logged and rejected without opening anything; otherwise it replaces any
     * earlier callback, so only the latest caller gets events.
     */
    protected void showCmpUI(ICMPCallback callback) {
        if (callback == null) {
            CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .logs("[CG-CMP-FUNC] [Error] call showCmpUI fail, callback is null!!!!")
                .build();
            traceRum(cgReportLog);
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] call showCmpUI");
        this.mCallback = callback;

        // Posting to the main looper means the layer opens asynchronously, even if the call
        // already comes from the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] cmpManager.openConsentLayer");
                initAndOpenCmp();
            }
        });
    }

    /**
     * Lookup order is the in-memory cache, then the JSON saved under SAVE_COMO_STATUS, then an
     * empty object; the cached object itself is returned, so changes by the caller also change the
     * cache.
     */
    protected JSONObject getAllCmpPurposeIdStatus() {
        if (allPurposeStatus != null) {
            CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("[CG-CMP-FUNC]getAllCmpPurposeIdStatus:" + allPurposeStatus.toString())
                .build();
            traceRum(cgReportLog);
            return allPurposeStatus;
        }
        String cmpStatusStr = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), SAVE_COMO_STATUS, "");
        if (!TextUtils.isEmpty(cmpStatusStr)) {
            try {
                // The parsed value is cached, so storage is read only until the first successful
                // parse.
                allPurposeStatus = new JSONObject(cmpStatusStr);
                CGNormalReportLog cgReportLog1 = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[CG-CMP-FUNC]getCoMoStatus:" + allPurposeStatus.toString())
                    .build();
                traceRum(cgReportLog1);
                return allPurposeStatus;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CGNormalReportLog cgReportLog1 = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .logs("[CG-CMP-FUNC]getCoMoStatus:{}")
            .build();
        traceRum(cgReportLog1);
        // The empty result is not cached, so each call without data returns a fresh object.
        return new JSONObject();
    }

    /**
     * Returns true only if every purpose id in the array passes cmpManager.hasPurpose; an empty
     * array yields true, the loop stops at the first id that fails, and an element that cannot be
     * read as a string is skipped rather than counted as a refusal.
     */
    private boolean consentGranted(JSONArray jsonArr) {
        boolean allConsent = true;
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                String purposeId = jsonArr.getString(i);
                if (!cmpManager.hasPurpose(purposeId, false)) {
                    allConsent = false;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return allConsent;
    }

    private void traceRum(CGNormalReportLog log) {
        if (null != log) {
            LogUtil.terminal(log);
        }
    }

    @Override
    public void onConsentLayerClosed() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] onConsentLayerClosed");

        boolean adPersonalizationBool = true;
        boolean adUserDataBool = true;
        boolean adStorageBool = true;
        boolean analyticsStorageBool = true;
        // All four arrays must be present and non-empty; otherwise nothing is saved or sent to the
        // helpers and only an error is logged, although the caller is still notified below.
        if (adUserData != null && adUserData.length() > 0
            && analyticsStorage != null && analyticsStorage.length() > 0
            && adStorage != null && adStorage.length() > 0
            && adPersonalization != null && adPersonalization.length() > 0) {
            // Each flag starts true and is replaced by the consent result for its own array, so a
            // flag is false as soon as any one of its purposes is refused.
            adStorageBool = consentGranted(adStorage);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  adStorageBool:" + adStorageBool);
            adPersonalizationBool = consentGranted(adPersonalization);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  adPersonalizationBool:" + adPersonalizationBool);
            analyticsStorageBool = consentGranted(analyticsStorage);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  analyticsStorageBool:" + analyticsStorageBool);
            adUserDataBool = consentGranted(adUserData);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  adUserDataBool:" + adUserDataBool);

            try {
                if (allPurposeStatus == null) {
                    allPurposeStatus = new JSONObject();
                }
                // If "all_purpose" was absent from the config, no purpose status is added; the
                // flags below are still saved and the caller is still notified.
                for (int i = 0; purposeIds != null && i < purposeIds.length(); i++) {
                    String purposeId = purposeIds.getString(i);
                    boolean hasPurpose = cmpManager.hasPurpose(purposeId, false);
                    // Purposes are stored as 1 or 0 rather than booleans; for example ids "a" and
                    // "b" with only "a" granted are saved as {"a":1,"b":0}.
                    allPurposeStatus.put(purposeId, hasPurpose ? 1 : 0);
                }
                // Saving after the loop persists the merged map, keys from earlier closes
                // included, which getAllCmpPurposeIdStatus returns on the next start.
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), SAVE_COMO_STATUS, allPurposeStatus.toString());

                JSONObject cmpFireBaseStatusObj = new JSONObject();
                cmpFireBaseStatusObj.put("adPersonalizationBool", adPersonalizationBool);
                cmpFireBaseStatusObj.put("adUserDataBool", adUserDataBool);
                cmpFireBaseStatusObj.put("adStorageBool", adStorageBool);
                cmpFireBaseStatusObj.put("analyticsStorageBool", analyticsStorageBool);
                // The four flags are also saved as one JSON object under "SP_FIREBASE_STATUS",
                // using the same key names that are put above.
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "SP_FIREBASE_STATUS", cmpFireBaseStatusObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The helpers are reached by class name through ReflectionUtils, so this class needs
            // no compile-time reference to them, and any failure is caught so the close callback
            // below still runs.
            try {
                //使用反射补充方式,更新 google-analytics 和 adjust
                Object analyticsClassObj = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper", "getInstance", null);
                if (analyticsClassObj != null) {
                    // Arguments go in the order adStorage, adUserData, adPersonalization,
                    // analyticsStorage, which differs from the order the flags are declared; it
                    // has to match the parameter order of setConsentByInvoke.
                    ReflectionUtils.invokeInstanceMethod(analyticsClassObj, "setConsentByInvoke",
                        new Class[]{boolean.class,boolean.class, boolean.class, boolean.class},
                        adStorageBool, adUserDataBool, adPersonalizationBool, analyticsStorageBool);
                }

                // The first argument is always true, followed by the personalization flag and the
                // user-data flag, in that order.
                Object[] param = new Object[]{true, adPersonalizationBool, adUserDataBool};
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                    "cmpStatusReportAdjust", new Class[]{boolean.class, boolean.class, boolean.class}, param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .logs("[CG-CMP-FUNC][Error] ddcommon cmpConfig miss some config")
                .build();
            traceRum(cgReportLog);
        }

        // The caller is notified of the close on every path, whether or not the config was
        // complete and whatever the results were.
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback OnCMPUIClose");
            mCallback.OnCMPUIClose();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback OnCMPUIClose, callback object is null!!!");
        }
    }

    /**
     * 错误回调
     */
    @Override
    public void onErrorOccurred(@NonNull CmpError cmpError, @NonNull String s) {
        // The log text joins the simple class name of the error with the SDK message, and the same
        // string goes to the terminal and to the report.
        String rumLog = "[CG-CMP-FUNC]  [Error] callback onErrorOccurred," + cmpError.getClass().getSimpleName() + "," + s;
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, rumLog);
        CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.e)
            .logs(rumLog)
            .build();
        traceRum(cgReportLog);
        // An SDK error is reported to the caller as the UI not opening, the same signal as
        // onConsentLayerNotOpened and a failed setup.
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback onErrorOccurred-OnCMPUINotOpen");
            mCallback.OnCMPUINotOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback onErrorOccurred, callback object is null!!!");
        }
    }

    /**
     * 未展示
     */
    @Override
    public void onConsentLayerNotOpened() {
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback onConsentLayerNotOpened-OnCMPUINotOpen");
            mCallback.OnCMPUINotOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback onConsentLayerNotOpened, callback object is null!!!");
        }
    }

    /**
     * 触发打开回调
     */
    @Override
    public void onConsentLayerOpened() {
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback onConsentLayerOpened-OnCMPUIOpen");
            mCallback.OnCMPUIOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback onConsentLayerOpened, callback object is null!!!");
        }
    }

    @Override
    public void onButtonClicked(@NonNull CmpButtonEvent cmpButtonEvent) {
        // The class comparison is exact, so only events of the Unknown class are dropped; every
        // other button event is reported with its toString text.
        if (cmpButtonEvent.getClass().equals(CmpButtonEvent.Unknown.class)) {
            return;
        }
        CGNormalReportLog cgReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .logs("[CG-CMP-FUNC]  onButtonClicked:" + cmpButtonEvent.toString())
            .build();
        traceRum(cgReportLog);
    }

    /**
     * Keys are upper-case two-letter codes that getAvailableLangCode checks for membership only;
     * the values just repeat the keys and are never read.
     */
    private void initLanguageMap() {
        supportLanguageMap = new HashMap<>(33);
        supportLanguageMap.put("EN", "EN");
        supportLanguageMap.put("DE", "DE");
        supportLanguageMap.put("FR", "FR");
        supportLanguageMap.put("ES", "ES");
        supportLanguageMap.put("BG", "BG");
        supportLanguageMap.put("CS", "CS");
        supportLanguageMap.put("DA", "DA");
        supportLanguageMap.put("EL", "EL");
        supportLanguageMap.put("ET", "ET");
        supportLanguageMap.put("FI", "FI");
        supportLanguageMap.put("GA", "GA");
        supportLanguageMap.put("HR", "HR");
        supportLanguageMap.put("HU", "HU");
        supportLanguageMap.put("IT", "IT");
        supportLanguageMap.put("LT", "LT");
        supportLanguageMap.put("LV", "LV");
        supportLanguageMap.put("MT", "MT");
        supportLanguageMap.put("NL", "NL");
        supportLanguageMap.put("NO", "NO");
        supportLanguageMap.put("PL", "PL");
        supportLanguageMap.put("PT", "PT");
        supportLanguageMap.put("RO", "RO");
        supportLanguageMap.put("SK", "SK");
        supportLanguageMap.put("SL", "SL");
        supportLanguageMap.put("SV", "SV");
        supportLanguageMap.put("RU", "RU");
        supportLanguageMap.put("SR", "SR");
        supportLanguageMap.put("ZH", "ZH");
        supportLanguageMap.put("TR", "TR");
        supportLanguageMap.put("UK", "UK");
        supportLanguageMap.put("AR", "AR");
        supportLanguageMap.put("BS", "BS");
    }
}
