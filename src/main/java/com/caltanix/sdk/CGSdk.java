/*
 * Boots and drives the SDK on Android. preInit runs once per process: it reads manifest settings,
 * starts crash reporting and several helpers from stored or bundled configuration, and starts
 * listening for network changes. install decrypts the bundled game credentials and takes either an
 * online path or an offline path. Both paths end in initModulesFromConfig, which applies the
 * configuration, starts modules and sets one of two install flags. Until a flag is set, lifecycle
 * and result events wait in pendingJobs and are replayed on the UI thread afterwards. Network
 * results feed networkReady and onNetWorkChange, which can resume a deferred install or upgrade an
 * offline install once a connection returns.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.ConfigUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.PrivacyPolicyUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SplashUtils;
import com.caltanix.sdk.utils.SuperDialog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.caltanix.sdk.utils.anrwatchdog.ANRWatchDog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only facade. Every field below is process-wide state shared by the install path, the
 * network callbacks and the lifecycle callbacks, so nothing depends on an instance even though a
 * public constructor exists.
 */
public class CGSdk {
    private static final String TAG = "CGSdk";
    /**
     * Set when an offline install is requested before any network result has arrived.
     * onNetWorkChange clears it and replays install with the stored settings and listener.
     */
    private static boolean pendingInstall;
    /**
     * Permissions passed to setExtraPermission. startInstall requests them on every call while the
     * list is non-empty.
     */
    private static ArrayList<String> extraPermissions;
    /**
     * Remembered only while networkReady is false, so a deferred install can be replayed with the
     * same arguments.
     */
    private static CGSettings settings;
    /**
     * Captured under the same condition as settings; onNetWorkChange uses it when it replays
     * install.
     */
    private static OnInstallSdkListener installListener;
    /**
     * Listener from the latest offline install. If a connection appears after a pro install, the
     * online config result is reported to this listener.
     */
    private static OnInstallSdkListener offlineInstallListener;
    /**
     * Receiver registered on the Application in registerNetworkReceiver; it is unregistered when
     * the launch activity is destroyed.
     */
    private static NetWorkCallBackImp networkReceiver;
    /**
     * Becomes true once the first network check finishes, whether the result is online or offline.
     * It is volatile so that a write from a callback is visible to whichever thread later calls
     * install or startOfflineInstall.
     */
    private static volatile boolean networkReady;
    /**
     * Main-looper handler with one job: when a delayed message fires, it broadcasts
     * NETWORK_CHECK_ACTION, an action that the receiver's filter accepts.
     */
    private static Handler networkHandler;
    private static IntentFilter networkIntentFilter;
    /**
     * Offline configuration text given to ConfigUtils.loadConfig when installing without a
     * network.
     */
    private static String offlineConfig;
    /**
     * Jobs deferred until either install flag is set; flushPendingJobs drains them.
     */
    private static final JobQueue pendingJobs = new JobQueue();
    private static CGLogUtil logger = new CGLogUtil("core", CGSdk.class.getSimpleName());
    /**
     * Starts true and is flipped once by preInit, so later preInit calls return at once.
     */
    private static AtomicBoolean preInitPending = new AtomicBoolean(true);
    /**
     * Class name returned by SystemUtil.getLaunchActivityName in onCreate. The lifecycle callbacks
     * ignore every activity whose class name differs.
     */
    private static String launchActivityName;
    /**
     * Set by a full install. It never stays true together with sdkProInstalled, because
     * initModulesFromConfig sets one flag and clears the other.
     */
    private static boolean sdkInstalled;
    /**
     * Set when the install came from offline config whose sdk_inited value is false or absent.
     */
    private static boolean sdkProInstalled;

    /**
     * Its only side effect is constructing a PrivacyPolicyUtil, whose reference is dropped; every
     * SDK entry point is static.
     */
    public CGSdk() {
        new PrivacyPolicyUtil();
    }

    /**
     * Reads the extras of the launching intent. When the google.sent_time key is present, it
     * stores push_reback_open as true so initModulesFromConfig can report the push launch later;
     * any other extras only produce an error-level log. A null intent or null extras does nothing.
     */
    private static void handlePushOpen(final Activity activity){
        Intent intent = activity.getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // launched from a Google push message
                Set<String> strings = bundle.keySet();
                if (strings.contains("google.sent_time")){
                    LocalStorageUtils.save(activity,"push_reback_open",Boolean.TRUE);
                }else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("not google push")
                            .build());
                }
            }
        }
    }

    /**
     * Builds the network plumbing: a main-looper Handler that rebroadcasts NETWORK_CHECK_ACTION,
     * and a receiver that listens for both the system CONNECTIVITY_ACTION and that self-sent
     * action. A delayed handler message therefore acts as a timed re-check. The receiver is bound
     * to the Application context, not to an activity.
     */
    private static void registerNetworkReceiver (Application application) {

        // The handler survives across calls and is reused; the filter and the receiver are created
        // anew on each call.
        if (networkHandler == null) {
            networkHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Intent intent = new Intent(NetWorkCallBackImp.NETWORK_CHECK_ACTION);
                    if(application != null) {
                        application.sendBroadcast(intent);
                    }
                }
            };
        }
        networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkIntentFilter.addAction(NetWorkCallBackImp.NETWORK_CHECK_ACTION);
        networkReceiver = new NetWorkCallBackImp();
        application.registerReceiver(networkReceiver, networkIntentFilter);
    }

    /**
     * Classifies connectivity and reports the result through onNetWorkChange. With an available
     * active network, it records the carrier name and pings the config endpoint, and the ping
     * result decides online or offline. With no active network, it marks the network unavailable
     * at once. Both branches set networkReady before calling onNetWorkChange, so a pending offline
     * install sees the network as ready.
     */
    protected static void handleNetworkState(Context context){
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetInfo = connectivityManager
                .getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                SystemUtil.setCarrierName(tm.getNetworkOperatorName());
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("network_change:onAvailed")
                    .build());
            // Uses the backup endpoint when RuntimeConstantsUtils says to; otherwise it uses the
            // endpoint for the current environment.
            String endpoint =  RuntimeConstantsUtils.isUseBackup() ? RuntimeConstantsUtils.getConfigEndpointBackup() : RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            // Fills the ${env} placeholder: a template such as cfg${env} becomes cfg-prod in
            // production and cfg-sandbox otherwise.
            endpoint = endpoint.replace("${env}", RuntimeConstantsUtils.isProduction() ? "-prod":"-sandbox");
            SystemUtil.ping(new SystemUtil.pingCallBack() {
                @Override
                public void connect(boolean isConnected) {
                    Log.e(TAG,"network_change:" + isConnected);
                    networkReady = true;
                    onNetWorkChange(isConnected);
                }
            }, endpoint);
        }else{
            // Cleared here without a ping, since there is no active network to test.
            SystemUtil.isNetWorkAvailable = false;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("network_change:Lost")
                    .build());
            networkReady = true;
            onNetWorkChange(false);
        }

    }

    /**
     * Copies the dd_sdk_unity_version manifest meta-data string into ContextConstantUtils; a
     * missing key yields null.
     */
    private static void applyUnityVersion(ApplicationInfo info){
        ContextConstantUtils.setUnitySdkVersion(info.metaData.getString("dd_sdk_unity_version"));
    }

    /**
     * Shows a warning dialog that names the unverified component (Game or CaltaNix SDK) on the
     * current activity's UI thread. With no current activity, nothing is shown. The dialog's click
     * listener is empty, so dismissing it changes nothing in the SDK.
     */
    private static void showVersionAlert(final String version){
        final Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        if(currentActivity != null){
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SuperDialog.onDialogClickListener listener = new SuperDialog.onDialogClickListener() {
                        @Override
                        public void click(boolean isclick, int which) {

                        }
                    };

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("CaltaNix SDK showVersionAlter!!!! " )
                            .build());
                    // The activity is read again inside the runnable, so the dialog attaches to
                    // whichever activity is current when the UI thread runs it.
                    SuperDialog dialog = new SuperDialog(ContextConstantUtils.getCurrentActivity());
                    String content = "[caltanix] " + version+ " current version is under development. please contact the platform group to modify the status after the test is passed.";
                    dialog.setTitle("warning")
                            .setContent(content)
                            .setListener(listener)
                            .show();
                }
            });
        }
    }

    /**
     * Starts CGAdjustHelper through reflection. Nothing happens unless CGOptions has a non-empty
     * adjust value. When it does, a non-empty adjust entry in the stored config JSON is used as
     * plain JSON. Otherwise the option value goes through DeviceUtils.decryptAES with a key built
     * from the package name. Any exception, including bad JSON, is caught and logged, so preInit
     * continues.
     */
    private static void initAdjust(String packageName, String configKeyJsonStr){
        try {
            String adjustStr = CGOptions.getInstance().getAdjust();
            String adjustString = null;
            if (!TextUtils.isEmpty(adjustStr)) {
                if (!TextUtils.isEmpty(configKeyJsonStr)) {
                    JSONObject obj = new JSONObject(configKeyJsonStr);
                    if (obj.has("adjust")) {
                        adjustString = obj.optString("adjust", "");
                    }
                }
                // Also reached when the stored config has an adjust key with an empty value, so an
                // empty stored entry falls back to the bundled option.
                if (TextUtils.isEmpty(adjustString)) {
                    adjustString = DeviceUtils.decryptAES(adjustStr, String.format("%s..",packageName));
                }
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, LogUtil.getJsonFormate(adjustString, "adjustString is :"));
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("adjustString is null")
                        .build());
                return;
            }
            // An empty object or empty text means there are no settings, so the helper is not
            // started.
            if ("{}".equals(adjustString) || TextUtils.isEmpty(adjustString)) {
                return;
            }
            // initialize is invoked only when getInstance yields a non-null object.
            Object adjustObj = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "getInstance", null);
            if(adjustObj != null){
                ReflectionUtils.invokeInstanceMethod(adjustObj, "initialize",new Class<?>[]{JSONObject.class}, new JSONObject(adjustString));
            }

        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("adjustString install exception:" + e.getMessage())
                    .build());
        }
    }
    /**
     * Passes the launching intent's data string to VerificationUtils.staticCheckStart when it
     * begins with sdk_check_settings. Any other data string, or a missing one, is only logged.
     */
    private static void handleDeepLink(final Activity activity){
        Intent intent = activity.getIntent();
        String datastr = intent.getDataString();
        LogUtil.terminal(LogUtil.LogType.e,null,TAG,"datastr:"+datastr);
        if(datastr != null) {
            if (datastr.startsWith("sdk_check_settings")) {
                VerificationUtils.staticCheckStart(datastr, activity);
            }
        }
    }

    /**
     * Calls FirebaseApp.initializeApp and then CGGoogleanalyticsHelper.inited through reflection,
     * in that order, both with the same context.
     */
    private static void initFirebase(Context context){
        ReflectionUtils.invokeStaticMethod("com.google.firebase.FirebaseApp","initializeApp", new Class<?>[]{Context.class}, context);
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper","inited",new Class<?>[]{Context.class}, new Object[]{context});
    }

    /**
     * Reads the dd_sdk_environment_production manifest boolean. Bundle.getBoolean gives false when
     * the key is absent, so a missing flag selects sandbox. The resulting name, production or
     * sandbox, is the key that install and preInitRum later use to pick per-environment entries.
     */
    private static void applyEnvironment(ApplicationInfo info) {
        String env;
        boolean isProduction = info.metaData.getBoolean("dd_sdk_environment_production");
        env = isProduction ? "production" : "sandbox";
        RuntimeConstantsUtils.setProduction(isProduction);
        RuntimeConstantsUtils.setEnvironment(env);
    }

    /**
     * Once either install flag is set, runs the job at once on the caller's thread. Before that,
     * the job is queued, and flushPendingJobs later posts it to the UI thread. A null job is
     * ignored.
     */
    private static void runOrQueue(JobQueue.Job job) {
        if (job == null) return;
        if (isSdkInstalled() || isSdkProInstalled()) {
            job.run();
            return;
        }

        pendingJobs.add(job);
    }

    /**
     * Same flow as initAdjust, but for the helpshift option and key, and it starts
     * CGHelpshiftHelper. The CGOptions value must be non-empty; a non-empty stored helpshift entry
     * wins; otherwise the option is decrypted with the package-name key. An empty or {} result
     * skips initialization, and exceptions are only logged.
     */
    private static void initHelpshift(String packageName, String configKeyJsonStr){
        try {
            String helpShiftStr = CGOptions.getInstance().getHelpshift();
            String hsString = null;
            if (!TextUtils.isEmpty(helpShiftStr)) {
                if (!TextUtils.isEmpty(configKeyJsonStr)) {
                    JSONObject obj = new JSONObject(configKeyJsonStr);
                    if (obj.has("helpshift")) {
                        hsString = obj.optString("helpshift", "");
                    }
                }
                if (TextUtils.isEmpty(hsString)) {
                    hsString = DeviceUtils.decryptAES(helpShiftStr, String.format("%s..",packageName));
                }
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, LogUtil.getJsonFormate(hsString, "HsString is :"));
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("HsString is null")
                        .build());
                return;
            }
            if ("{}".equals(hsString) || TextUtils.isEmpty(hsString)) {
                return;
            }
            Object helpShiftObj = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper", "getInstance", null);
            if(helpShiftObj != null){
                ReflectionUtils.invokeInstanceMethod(helpShiftObj, "initialize", new Class<?>[] {JSONObject.class}, new JSONObject(hsString));
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("HS install exception:" + e.getMessage())
                    .build());
        }
    }
    /**
     * In production only, checks that both the SDK version and the game version are listed in the
     * config object of the init result, and shows a warning dialog if not. Matching is a substring
     * test on each array's JSON text: the quoted version, or the letters all anywhere in it. For
     * SDK version 3.1.0, the array ["3.1.0","3.2.0"] matches. A missing or unmatched
     * verified_sdk_version alerts CaltaNix SDK; a missing or unmatched verified_version alerts
     * Game. Exceptions, such as a missing config object, are only logged.
     */
    private static void checkGameVersion(final JSONObject initObj){
        //本地包信息校验 只允许在正式环境测试
        if(RuntimeConstantsUtils.getEnvironment().equals(CGSettings.EnviromentType.Production.name().toLowerCase(Locale.getDefault())) == false){
            return;
        }
        try {
            String gameVersionName = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
            String sdkVersion = ContextConstantUtils.getSdkVersion();
            JSONObject config = initObj.getJSONObject("config");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("checkGameVersion")
                    .eTag("checkGameVersion")
                    .eventParams(config.toString())
                    .logs(String.format("Game versionName: %s\nCaltaNix SDK version: %s\nCaltaNix SDK configDict: %s", gameVersionName, sdkVersion, config.toString()))
                    .build());
            //版本判断
            if(config.has("verified_sdk_version")){
                JSONArray verifiedSdkVersions = config.getJSONArray("verified_sdk_version");

                if(verifiedSdkVersions.toString().contains("all") || verifiedSdkVersions.toString().contains(String.format("\"%s\"",sdkVersion))){
                    if(config.has("verified_version")){
                        JSONArray verifiedVersions = config.getJSONArray("verified_version");
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Game Version:" + String.format("\"%s\"",gameVersionName))
                                .build());
                        // A match leaves this branch empty, so no dialog appears; only the else
                        // branch alerts.
                        if(verifiedVersions.toString().contains("all") || verifiedVersions.toString().contains(String.format("\"%s\"",gameVersionName)))
                        {
                        }else{
                            showVersionAlert("Game");
                        }
                    }else{
                        showVersionAlert("Game");
                    }

                }else{
                    showVersionAlert("CaltaNix SDK");
                }
            }else{
                showVersionAlert("CaltaNix SDK");
            }

        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("The configuration error" + e.getMessage())
                    .build());
        }
    }

    /**
     * Applies a loaded configuration and completes the install. The optional config object tunes
     * logging, the ANR watchdog and the legal URLs. The required modules array lists module names,
     * and each name must have a same-named object in initObj. Modules that do not need a logged-in
     * user are initialized on the UI thread; the others are stored as pending along with their
     * config. The final UI-thread step sets the install flags from isProgame, flushes queued jobs
     * and reports success. A JSON error before that step ends in onError(SdkNotInstall).
     */
    private static void initModulesFromConfig(final JSONObject initObj, final OnInstallSdkListener onInstallSdkListener, final boolean isProgame) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("modulesInitFormConfig start")
                .build());
        try {
            if(initObj.has("config")){
                JSONObject configobj = initObj.getJSONObject("config");
                JSONArray log_white_list_array;
                String log_white_list_str = "";
                if (configobj.has("log_white_list")) {
                    log_white_list_array = configobj.getJSONArray("log_white_list");
                    String androidid = DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity());
                    String versionname = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
                    // Reset before matching, so only a match in this config leaves the whitelist
                    // state true.
                    LogUtil.setInWhiteList(false);
                    log_white_list_str = log_white_list_array.toString();
                    // Entries are matched as quoted strings in the array text. ["ALL"] or ["all"]
                    // matches every device, and ["abc123"] matches a device whose Android ID or
                    // game version name is abc123. An empty ID or version name is never matched.
                    if((log_white_list_str.contains("\"all\"") || log_white_list_str.contains("\"ALL\""))
                    ||(
                            (TextUtils.isEmpty(androidid) == false && log_white_list_str.contains(String.format("\"%s\"",androidid))) ||
                            (TextUtils.isEmpty(versionname) == false && log_white_list_str.contains(String.format("\"%s\"",versionname)))
                      )){
                        LogUtil.setInWhiteList(true);
                    }
                }
                // The on/off flag is saved whenever it is present. Duration and timeout are saved
                // only while the flag is on, so turning it off leaves earlier stored values in
                // place.
                if (configobj.has("is_open_anr_watchdog")) {
                    boolean is_open_anr_watchdog = configobj.getBoolean("is_open_anr_watchdog");
                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), ANRWatchDog.KEY_ISOPENANRWATCHDOG, is_open_anr_watchdog);
                    if(is_open_anr_watchdog){
                        // anr duration
                        if (configobj.has("anr_duration")) {
                            int anr_duration   = configobj.getInt("anr_duration");
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), ANRWatchDog.KEY_DURATION, anr_duration);
                        }
                        // anr timeout interval
                        if (configobj.has("anr_timeout_interval")) {
                            int anr_timeout_interval   = configobj.getInt("anr_timeout_interval");
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), ANRWatchDog.KEY_TIMEOUTINTERVAL, anr_timeout_interval);
                        }
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.w)
                            .methodName("anrWatchDogConfig")
                            .eTag("install-call")
                            .logs(configobj.toString())
                            .build());
                }

                // The legal URLs replace the current values only when non-empty; publishing_mode
                // and show_privacypolicy are copied whenever present.
                if (configobj.has("privacy_policy_url")) {
                    String userPrivacyProtocolUrl = configobj.getString("privacy_policy_url");
                    if (!TextUtils.isEmpty(userPrivacyProtocolUrl)) {
                        ContextConstantUtils.USER_PRIVACY_PROTOCOL_URL = userPrivacyProtocolUrl;
                    }
                }
                if (configobj.has("publishing_mode")) {
                    ContextConstantUtils.IS_VERSION_SIGNATURE = configobj.getBoolean("publishing_mode");
                }
                if (configobj.has("terms_of_service_url")) {
                    String terms_of_service_url = configobj.getString("terms_of_service_url");
                    if (!TextUtils.isEmpty(terms_of_service_url)) {
                        ContextConstantUtils.USER_SERVER_PROTOCOL_URL = terms_of_service_url;
                    }
                }
                if (configobj.has("show_privacypolicy")) {
                    ContextConstantUtils.isShowPrivacyWindow = configobj.getBoolean("show_privacypolicy");
                }
            }

            // getJSONArray throws when modules is missing; the exception jumps to the outer catch
            // and fails the install.
            JSONArray modulesArray = initObj.getJSONArray("modules");
            VerificationUtils.FunctionSendToPc("modules_list", modulesArray.toString(), 0);
            for (int i = 0; i < modulesArray.length(); i++) {
                final String moduleName = modulesArray.getString(i);
                // Read outside the inner try, so a listed module without its own config object
                // aborts the whole install instead of skipping that one module.
                final JSONObject moduleConfig = initObj.getJSONObject(moduleName);

                try {
                    // Failures in resolving or inspecting the module land in the inner catch below
                    // and skip only this module.
                    final BaseModule module = CGDataControl.getModuleByName(moduleName);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(module.getModuleName() + "mode has config")
                            .build());
                    // initialize runs on the UI thread, and the module is registered as enabled
                    // only if initialize returns without throwing; an exception leaves it out of
                    // the enabled set.
                    if (module.isUserLoginRequired() == false) {
                        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    module.initialize(moduleConfig);
                                    CGDataControl.putEnabledModule(moduleName, module);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Modules that need a logged-in user are not initialized here; only their
                        // name and config are stored through CGDataControl.
                        CGDataControl.putPendingModules(moduleName, moduleConfig);
                    }
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(moduleName + " module init fail，check config again - ClassNotFoundException")
                            .build());
                }
            }

            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.w)
                    .methodName("modulesInitFormConfig")
                    .eTag("install-call")
                    .currentState(SystemUtil.isNetWorkAvailable ? "online" : "offline")
                    .logs(String.format("CaltaNix SDK version:%s Enabled modules: %s Pending modules: %s", ContextConstantUtils.getSdkVersion(), CGDataControl.getEnabledModules().keySet(), CGDataControl.getPendingModules().keySet() ))
                    .build());
            // opened from a push: report it once, then reset the flag
            boolean pushOpen = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentActivity(),"push_reback_open",false);
            if (pushOpen){
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("modulesInitFormConfig")
                            .eTag("install-call")
                            .logs("pushOpen:" + pushOpen)
                            .build());
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("push back open")
                            .build());
                    // Wiping and then saving false leaves an explicit false instead of an absent
                    // key.
                    LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),"push_reback_open");
                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"push_reback_open",Boolean.FALSE);
                    LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentActivity(),"push_reback_open",false);
                }catch (Exception e){
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("modulesInitFormConfig")
                            .eTag("sdk-exception")
                            .logs(String.format("tag:%s,%s",TAG,e.getMessage()))
                            .build());
                }

            }
            // Tells CGDataControl the current network state before success is reported.
            CGDataControl.onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            // Flag changes, the job flush and the listener callback all run on the UI thread, so
            // queued jobs and onSuccess run there too.
            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pro path: sets the pro flag, reports success, then flushes queued jobs;
                    // checkGameVersion is skipped. It has no repeat guard, so a second offline
                    // load reports success again.
                    if(isProgame){
                        sdkProInstalled = true;
                        sdkInstalled = false;
                        VerificationUtils.FunctionSendToPc("result", "Success to Install CaltaNix SDK", 1);
                        onInstallSdkListener.onSuccess();
                        flushPendingJobs();
                        if(ContextConstantUtils.IS_CHINA) {
                            CGBi.getInstance().sdkInnerEventReport("game_start", BiSingleEventName.self_attribution_event, new JSONObject().toString());
                        }
                    }else{
                        // A second full-install result is dropped: the flag is already set and the
                        // listener is not called again.
                        if(isSdkInstalled()){
                            return ;
                        }
                        sdkProInstalled = false;
                        sdkInstalled = true;
                        // Here jobs are flushed before onSuccess, the reverse of the pro path, and
                        // the version check follows success.
                        flushPendingJobs();
                        VerificationUtils.FunctionSendToPc("result", "Success to Install CaltaNix SDK", 1);
                        onInstallSdkListener.onSuccess();
                        checkGameVersion(initObj);
                        if(ContextConstantUtils.IS_CHINA) {
                            CGBi.getInstance().sdkInnerEventReport("game_start", BiSingleEventName.self_attribution_event, new JSONObject().toString());
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("The configuration document is not in a well format.")
                    .build());
            e.printStackTrace();
            // Reached for malformed JSON, a missing modules array or a missing module config
            // object.
            onInstallSdkListener.onError(CGError.SdkNotInstall);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("The configuration error" + e.getMessage())
                    .build());
        }
    }

    /**
     * Starts the helpers that can run before install, using the config JSON saved under
     * config_set. With nothing saved, the string is null and each helper falls back to its
     * CGOptions value. RUM starts first, then the thinkinggame, helpshift and adjust helpers, and
     * Firebase last.
     */
    private static void initFromStoredConfig(Context context) {
        String packageName = context.getPackageName();
        String configKeyJsonStr = LocalStorageUtils.retrieve(context, "config_set", null);
        preInitRum(packageName,configKeyJsonStr);
        preInitTga(packageName,configKeyJsonStr);
        initHelpshift(packageName,configKeyJsonStr);
        initAdjust(packageName, configKeyJsonStr);
        initFirebase(context);
    }

    /**
     * Install step shared by online and offline games once the credentials are decrypted. It
     * requires a listener, requests any extra permissions, and returns early if a full install
     * already happened. Otherwise it stores context data and runtime settings, then loads
     * configuration: from offlineConfig when the game is in offline mode with no network, and from
     * the online source in every other case. Either success leads to initModulesFromConfig.
     */
    private static void startInstall(final Activity activity, String gameId, String gameKey, CGSettings settings, final OnInstallSdkListener onInstallSdkListener){
        if (onInstallSdkListener == null){
            throw new RuntimeException("exception:centurygamelistener is null");
        }
        if(extraPermissions != null && extraPermissions.size() >0 )
        {
            PermissionUtil.requestPermission(activity, extraPermissions);
        }
        // Only the full-install flag returns early; after a pro install, this method loads
        // configuration again.
        if(isSdkInstalled()){
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("CGSdk.install() is called more than once, please check your codes.")
                    .build());
            onInstallSdkListener.onSuccess();
            return;
        }

        // Context constants, runtime settings and the first-launch record are written before
        // either loadConfig call below.
        ContextConstantUtils.initialize(activity, gameId, gameKey);
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed(activity);

        Log.d(TAG,"netWorkChange isOffLineMode()" + ContextConstantUtils.isOffLineMode() + "SystemUtil.isNetWorkAvailable in：" + SystemUtil.isNetWorkAvailable);
        if(ContextConstantUtils.isOffLineMode() && SystemUtil.isNetWorkAvailable == false){
            Log.d(TAG,"netWorkChange isOffLineMode() && !SystemUtil.isNetWorkAvailable in");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("network_change!!!NetworkUtils.isNetWorkAvailable")
                    .build());
            SystemUtil.isNetWorkAvailable = false;
            ConfigUtils.loadConfig(offlineConfig, new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onError(CGError error) {
                    VerificationUtils.FunctionSendToPc("result", "offline Failed to install CaltaNix SDK:" + error.toJsonString(), 0);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Failed to install CaltaNix SDK, error: " + error.toJsonString())
                            .build());
                    onInstallSdkListener.onError(error);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    VerificationUtils.FunctionSendToPc("result", "offline Success to Pro Install CaltaNix SDK", 1);
                    // Defaults to a pro install. sdk_inited true turns it into a full install and
                    // false keeps it pro; an unreadable value is printed and leaves the default.
                    boolean isProGame = true;
                    if(result.has("sdk_inited")){
                        try {
                            isProGame =  !(result.getBoolean("sdk_inited"));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    initModulesFromConfig(result,onInstallSdkListener, isProGame);
                }
            });

        }else{
            Log.d(TAG,"netWorkChange out");
            // Online loads always complete as a full install, with isProgame false.
            ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onError(CGError error) {
                    VerificationUtils.FunctionSendToPc("result", "Failed to install CaltaNix SDK：" + error.toJsonString(), 0);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Failed to install CaltaNix SDK, error: " + error.toJsonString())
                            .build());
                    onInstallSdkListener.onError(error);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    initModulesFromConfig(result, onInstallSdkListener, false);
                }
            });
        }
    }


    /**
     * Entry point for games bundled with an offline config. Offline mode is switched on before the
     * empty check, so an empty config still leaves the mode set while reporting
     * ProConfigEmptyError. The listener and config are kept for later network-driven steps. If no
     * network result has arrived yet, the install waits in pendingInstall for onNetWorkChange;
     * otherwise startInstall runs now.
     */
    private static void startOfflineInstall(final Activity activity, String gameId, String gameKey, CGSettings settings, final OnInstallSdkListener onInstallSdkListener ,String configStr){
        ContextConstantUtils.setIsOffLineMode(true);
        if(TextUtils.isEmpty(configStr)){
            onInstallSdkListener.onError(CGError.ProConfigEmptyError);
            return;
        }
        offlineInstallListener = onInstallSdkListener;
        offlineConfig = configStr;
        if(networkReady){
            startInstall(activity, gameId,gameKey,settings,onInstallSdkListener);
        }
        else{
            pendingInstall = true;
        }
    }

    /**
     * Reacts to each network result. On loss, it marks the network unavailable and, through
     * networkHandler, posts a check five minutes later; this relies on preInit having created the
     * handler. On a connection after a pro install, it fetches the online config and completes a
     * full install, reporting to offlineInstallListener. In the remaining cases, a deferred
     * install is replayed with the stored settings and listener. CGDataControl is told the new
     * state last in every case.
     */
    protected static void onNetWorkChange(boolean isConnect) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("netWorkChange")
                .build());
        if(isConnect == false){
            SystemUtil.isNetWorkAvailable = false;
            //5分钟循环检测一次
            networkHandler.sendEmptyMessageDelayed(0,5 * 60 * 1000);
            // Replaying install re-enters startOfflineInstall with networkReady now true, so
            // startInstall runs and, with no network, loads the offline config.
            if(pendingInstall){

                pendingInstall = false;
                install(settings, installListener);
            }
        }else{
            SystemUtil.isNetWorkAvailable = true;
            // isConnect is already true in this branch, so the pro flag decides. The online result
            // is passed with isProgame false, which turns the offline pro install into a full one.
            if(isConnect && isSdkProInstalled()) {
                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(CGError error) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Failed to install CaltaNix SDK, error: " + error.toJsonString())
                                .build());
                        offlineInstallListener.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                       initModulesFromConfig(result, offlineInstallListener, false);
                    }
                });
            }else{
                // With a connection, the replayed install takes startInstall's online branch,
                // because isNetWorkAvailable is now true.
                if(pendingInstall){
                    pendingInstall = false;
                    install(settings, installListener);
                }
            }
        }
        CGDataControl.onNetWorkConnect(isConnect);
    }

    /**
     * Kept as a no-op that only logs.
     */
    @Deprecated
    public static void endGameServer() {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("endGameServer")
                .build());
    }

    public static String getGameLanguageCode(){
        return LanguageResourceUtils.getGameLanguageCode();
    }

    public static String getMetaEnvironment() {
        return RuntimeConstantsUtils.getEnvironment();
    }


    public static String getSdkName() {
        return "CaltaNix SDK for Android";
    }

    /**
     * Looks up the fp_versionInfo string resource by name. getIdentifier returns 0 when the
     * resource does not exist, getString then throws, and the method returns null.
     */
    public static String getVersionInfo(Context context) {
        try{
            int resId = context.getResources().getIdentifier("fp_versionInfo", "string", context.getPackageName());
            return context.getString(resId);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts every queued job to the current activity's UI thread and stops when poll yields null.
     * With no current activity, nothing is posted and the jobs stay queued for a later flush.
     */
    private static void flushPendingJobs() {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        while (currentActivity != null) {
            JobQueue.Job pendingJob = pendingJobs.poll();
            if (pendingJob != null) {
                currentActivity.runOnUiThread(pendingJob);
            } else {
                break;
            }
        }
    }

    /**
     * Runs only when IS_CHINA is true. Starts CGBuglyHelper through reflection with the bugly id
     * from CGOptions, the install channel, and a debug flag that is true outside production. The
     * channel is also recorded in CGBi as the install source.
     */
    public static void initBugly(Context context){
        if(!ContextConstantUtils.IS_CHINA)
            return;
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("start initBugly: " + ContextConstantUtils.IS_CHINA)
                .build());
        String app_id = CGOptions.getInstance().getBugly_id();
        String channel = ChannelUtil.getChannel(context,"funplus");
        CGBi.getInstance().setInstallSource(channel);
        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bugly.CGBuglyHelper", "initialize",
                new Class<?>[]{Context.class,String.class,String.class,boolean.class},new Object[]{context,app_id,channel, !RuntimeConstantsUtils.isProduction()});
    }

    /**
     * Public install entry point. It needs a current activity, so onCreate must have run first. It
     * sets the base flags, runs preInit once, decrypts the game secret to get game_id and
     * game_key, applies an optional backup config endpoint, and decrypts the environment's secret
     * to find the proConfig entry. An empty proConfig means an online game and goes to
     * startInstall; otherwise startOfflineInstall receives it. Failures become a CGError reported
     * through onError.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void install(CGSettings settings, final OnInstallSdkListener onInstallSdkListener) {

        final Activity activity = ContextConstantUtils.getCurrentActivity();
        // setBaseParam must run before preInit, which reads IS_CHINA for the OAID library and for
        // Bugly.
        setBaseParam();
        preInit(activity.getApplication());
        try {
            // Settings and listener are remembered only before the first network result, which is
            // exactly when startOfflineInstall may defer through pendingInstall.
            if(networkReady == false){
                installListener = onInstallSdkListener;
                CGSdk.settings = settings;
            }
            String packageName = activity.getPackageName();
            String gameSecret = CGOptions.getInstance().getSecret_android_game();
            // The key is the package name followed by two dots, for example com.example.game.. for
            // package com.example.game. The decrypted text must be JSON with game_id and game_key,
            // or a JSONException reaches the catch.
            String contentStr = DeviceUtils.decryptAES(gameSecret,String.format("%s..",packageName));
            JSONObject jsonobj = new JSONObject(contentStr);
            String gameId = jsonobj.getString("game_id");
            String gameKey = jsonobj.getString("game_key");
            //拿到备用url
            String backupUrl = CGOptions.getInstance().getFpcs_url_backup();
            // The backup option is JSON keyed by environment name; only the entry for the current
            // environment, if present, becomes the backup config endpoint.
            if(TextUtils.isEmpty(backupUrl) == false) {
                JSONObject configBackup = new JSONObject(backupUrl);
                if(configBackup.has(RuntimeConstantsUtils.getEnvironment())) {
                    setConfigEndpointBackup(configBackup.getString(RuntimeConstantsUtils.getEnvironment()));
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format("%s configbackup:%s", RuntimeConstantsUtils.getEnvironment(), configBackup))
                            .build());
                }
            }
            
            // The secret is chosen by the production flag. Its decrypted JSON must contain
            // proConfig_android_production or proConfig_android_sandbox, matching the name
            // applyEnvironment set, or getString throws.
            String secret = RuntimeConstantsUtils.isProduction() ?  CGOptions.getInstance().getSecret_android_production() : CGOptions.getInstance().getSecret_android_sandbox();
            String content = DeviceUtils.decryptAES(secret,String.format("%s..",packageName));
            JSONObject configobj = new JSONObject(content);
            String proConfig = configobj.getString(String.format("proConfig_android_%s",RuntimeConstantsUtils.getEnvironment()));
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("install")
                    .eTag("install-call")
                    .currentState(TextUtils.isEmpty(proConfig) ? "online" : "offline")
                    .logs("gameType:" + (TextUtils.isEmpty(proConfig) ? "online" : "offline"))
                    .build());
            if(TextUtils.isEmpty(proConfig)){
                startInstall(activity,gameId,gameKey,settings,onInstallSdkListener);
            }
            else{
                startOfflineInstall(activity,gameId,gameKey,settings,onInstallSdkListener,proConfig);
            }
        } catch (Exception e) {
            //configure error or io error
            CGError error = CGError.ErrorUnspecific;
            // IOException maps to ConfigFileNotExistError, the listed crypto and encoding
            // exceptions map to ConfigFileParsingfailure, and anything else, such as
            // JSONException, stays ErrorUnspecific. The last two cases carry the exception message
            // as extra.
            if (e instanceof IOException) {
                error = CGError.ConfigFileNotExistError;
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(error.toJsonString())
                        .build());
            } else if (e instanceof UnsupportedEncodingException
                    || e instanceof NoSuchAlgorithmException
                    || e instanceof NoSuchPaddingException
                    || e instanceof InvalidKeyException
                    || e instanceof BadPaddingException
                    || e instanceof IllegalBlockSizeException) {
                error = CGError.ConfigFileParsingfailure;
                error.setExtra(e.getLocalizedMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("install")
                        .eTag("sdk-exception")
                        .eventParams(settings.toString())
                        .errorCode(error.getErrCode())
                        .logs(e.toString())
                        .build());
            } else {
                error.setExtra(e.getLocalizedMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("install")
                        .eTag("sdk-exception")
                        .eventParams(settings.toString())
                        .errorCode(error.getErrCode())
                        .logs(e.toString())
                        .build());
            }
            // The listener receives the error in every case, and no install flag changes.
            onInstallSdkListener.onError(error);
        }
    }

    /**
     * True only after a full install; it stays false after a pro install.
     */
    public static boolean isSdkInstalled(){
        return sdkInstalled;
    }

    public static boolean isSdkProInstalled(){
        return sdkProInstalled;
    }

    /**
     * Like the other log, session and social methods below, this forwards straight to
     * CGDataControl without runOrQueue, so it runs before install too.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void logNewUser(String userId){
        CGDataControl.logNewUser(userId);
    }

    public static void logPayment(String skuId, String paymentId, String checkoutId, JSONObject bInfo, JSONObject errorInfo) {
        CGDataControl.logPayment(skuId, paymentId, checkoutId, bInfo, errorInfo);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserInfoUpdate(UserInfo info){
        CGDataControl.logUserInfoUpdate(info);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogin(String userId){
        CGDataControl.logUserLogin(userId);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogout(){
        CGDataControl.logUserLogout();
    }

    public static void loginSocial(String eventName, CGCallback callback) {
        CGDataControl.loginSocial(eventName, callback);
    }

    /**
     * Stores the activity as current at once, while the forwarding to CGDataControl and PhotoUtil
     * waits for install if needed.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onActivityResult()")
                .build());
        ContextConstantUtils.setCurrentActivity(activity);
        runOrQueue(new JobQueue.Job() {
            @Override
            public void run() {
                CGDataControl.onActivityResult(requestCode, resultCode, intent);
                PhotoUtil.getInstance().handlePhotoResult(requestCode, intent);
            }
        });
    }

    /**
     * Does its setup only when there is no current activity: it records the activity and the
     * launch activity name, registers the lifecycle callbacks, then handles splash, deep link, web
     * agent and push-open data. The launch activity name is set before registration because every
     * callback filters on it.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState){
        // onActivityDestroyed clears the current activity, so after the launch activity is
        // destroyed, onCreate can run its setup again.
        if (ContextConstantUtils.getCurrentActivity() != null) {
            // onCreate() has already called once
            return;
        }
        ContextConstantUtils.setCurrentActivity(activity);

        launchActivityName = SystemUtil.getLaunchActivityName(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        //闪屏
        SplashUtils.tryFlash();
        // deep link
        handleDeepLink(activity);

        SystemUtil.saveWebAgent();

        handlePushOpen(activity);

    }

    /**
     * The referrer intent is forwarded once install has happened, and queued until then.
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onInstallReferrerReceiver()")
                .build());
        runOrQueue(new JobQueue.Job() {
            @Override
            public void run() {
                CGDataControl.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CGDataControl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void onSessionEnd() {
        CGDataControl.onSessionEnd();
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void onSessionStart() {
        CGDataControl.onSessionStart();
    }

    /**
     * One-time process setup, also called by install. It reads manifest settings, loads the OAID
     * library when IS_CHINA is true and privacy agreement is stored, starts Bugly and the
     * pre-install helpers, and registers the network receiver. preSetRuntimeParam comes first
     * because initBugly and preInitRum read the environment and production flag it sets.
     */
    public static void preInit(Application application){
        if(preInitPending.get() == false){
            return ;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("preInitInApplication")
                .build());
        // Cleared before the work starts, so any later call returns without repeating it.
        preInitPending.set(false);

        // Requires both a stored privacy agreement and IS_CHINA, which setBaseParam must already
        // have set.
        if(LocalStorageUtils.getPrivacyAgreementStatus(application) && ContextConstantUtils.IS_CHINA){
            LogUtil.LogType logType = LogUtil.LogType.e;
            LogUtil.terminal(logType, null, "CGSDKChinaApplication", "invoke loadOsLibrary start");
            ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.cn.oaid.CGOaidMge", "loadOsLibrary", new Class<?>[]{Context.class}, application);
            LogUtil.terminal(logType, null, "CGSDKChinaApplication", "invoke loadOsLibrary end");
        }

        preSetRuntimeParam(application);
        initBugly(application);
        initFromStoredConfig(application);
        registerNetworkReceiver(application);

    }

    /**
     * Starts CGRum from one of two sources. A non-empty rum entry in the stored config is used as
     * plain JSON. With no rum key, the CGOptions value is parsed as JSON, and its entry for the
     * current environment is decrypted with the package-name key and used unless empty or {}. A
     * rum key that is present but empty skips RUM and logs rumConfig is null. A null CGOptions
     * value does nothing, and exceptions are only logged.
     */
    public static void preInitRum(String packageName, String configKeyJsonStr) {
        try {
            String rumStr = CGOptions.getInstance().getRum();

            if(rumStr != null) {
                String rumString = null;
                boolean isConfig = false;
                if (!TextUtils.isEmpty(configKeyJsonStr)) {
                    JSONObject obj = new JSONObject(configKeyJsonStr);
                    if(obj.has("rum")){
                        rumString = obj.optString("rum","");
                        isConfig = true;
                    }
                }
                if (!TextUtils.isEmpty(rumString)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("rumConfig is rumString:" + rumString)
                            .build());
                    CGRum.getInstance().initialize(new JSONObject(rumString));
                } else {
                    if (!isConfig) {
                        rumString = rumStr;
                    }
                    if (!TextUtils.isEmpty(rumString)) {
                        JSONObject object = new JSONObject(rumString);
                        // getString throws when the option has no entry for the current
                        // environment, which ends in the catch below.
                        rumString = object.getString(RuntimeConstantsUtils.getEnvironment());
                        rumString = DeviceUtils.decryptAES(rumString, String.format("%s..", packageName));
                        if(!TextUtils.isEmpty(rumString)&&!"{}".equals(rumString)) {
                            CGRum.getInstance().initialize(new JSONObject(rumString));
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("rumConfig is :" + rumString)
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("rumConfig is null")
                                .build());
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("RUM install exception:" + e.getMessage())
                    .build());
        }
    }

    /**
     * Starts CGThinkinggameHelper through reflection. The CGOptions tga value is the default. When
     * the stored config's marketing.adapters text contains the quoted name thinkinggame,
     * marketing.thinkinggame is used as plain JSON instead. A null CGOptions value does nothing,
     * and exceptions are only logged.
     */
    public static void preInitTga(String packageName, String configKeyJsonStr){
        try {
            String tgaStr = CGOptions.getInstance().getTga();
            if (tgaStr != null) {
                boolean isConfig = false;
                String tgaString = tgaStr;
                if (!TextUtils.isEmpty(configKeyJsonStr)) {
                    JSONObject obj = new JSONObject(configKeyJsonStr);
                    if (obj.has("marketing")) {
                        JSONObject objMarketing = obj.getJSONObject("marketing");
                        if (objMarketing.has("adapters")) {
                            String adapters = objMarketing.getString("adapters");
                            if (adapters.contains("\"thinkinggame\"")) {
                                tgaString = objMarketing.getString("thinkinggame");
                                isConfig = true;
                            }
                        }
                    }
                }
                // This empty or {} test runs before decryption, so for the CGOptions value it
                // checks the stored text, not the decrypted text.
                if(TextUtils.isEmpty(tgaString)|| "{}".equals(tgaString)){
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("tgaConfig is null")
                            .build());
                    return;
                }
               // Only the CGOptions value is decrypted; a stored config value is already plain
               // JSON.
               if(isConfig == false)
                   tgaString= DeviceUtils.decryptAES(tgaStr, String.format("%s..",packageName));
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(LogUtil.getJsonFormate(tgaString, "tgaString is :"))
                        .build());
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper", "initialize", new Class<?>[]{JSONObject.class}, new Object[]{new JSONObject(tgaString)});
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("thinkinggame install exception:" + e.getMessage())
                    .build());
        }
    }

    /**
     * Reads manifest meta-data for the environment and the Unity version, turns LogUtil and the
     * core logger on outside production and off in production, and resets cached game version
     * info. If the package is not found, it only logs, and earlier settings stay in place.
     */
    public static void preSetRuntimeParam(Application application){
        try {
            final PackageManager pm = application.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            applyEnvironment(applicationInfo);
            applyUnityVersion(applicationInfo);
            if(!RuntimeConstantsUtils.isProduction()){
                LogUtil.setLOG(true);
                logger.setLog(true);
            }else{
                LogUtil.setLOG(false);
                logger.setLog(false);
            }
            DeviceUtils.resetGameVersionInfo(application);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("setmEnvironment install exception:" + e.getMessage())
                    .build());
        }
    }

    /**
     * Records the exception with FirebaseCrashlytics through reflection when getInstance yields an
     * object; errors while recording are printed and dropped.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void reportExceptionToCrashlytics(Exception exception){
        Object firebaseCrashlytics = ReflectionUtils.invokeStaticMethod("com.google.firebase.crashlytics.FirebaseCrashlytics", "getInstance", null);
        if(firebaseCrashlytics != null){
            try {
                ReflectionUtils.invokeInstanceMethod(firebaseCrashlytics,"recordException", new Class<?>[]{Exception.class}, exception);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Turns the string options is_offline_games and isChina into booleans; only the exact text
     * true enables them.
     */
    public static void setBaseParam(){
        ContextConstantUtils.IS_OFFLINE_GAMES = "true".equals(CGOptions.getInstance().getIs_offline_games());
        ContextConstantUtils.IS_CHINA = "true".equals(CGOptions.getInstance().getIsChina());
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void setConfigEndpointBackup(String endpoint) {
        RuntimeConstantsUtils.setConfigEndpointBackup(endpoint);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void setDebug(boolean isDebug){
        LogUtil.setIsDebug(isDebug);
    }

    /**
     * Keeps the list only when both the device and the app's target are at API 23 or higher, where
     * runtime permission requests apply; otherwise the call is logged and ignored.
     */
    public static void setExtraPermission(final Context context, final ArrayList<String> permissions){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M ||context.getApplicationInfo().targetSdkVersion<Build.VERSION_CODES.M)
        {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("requestExtraPermission system version or targetsdkversion low 23")
                    .build());
            return ;
        }
        extraPermissions = permissions;
    }

    public static void setGameLanguage(final SystemUtil.CGLanguage language){
        LanguageResourceUtils.setGameLanguage(language);
    }
    public static void socialUserUpdate(String provider, CGCallback callback) {
        CGDataControl.socialUserUpdate(provider, callback);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void startGameServer() {
        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.CGBi", "startGameServer", null);
    }

    public static void traceData(String eventName, JSONObject properties, int whichDataChannel){
        CGDataControl.traceData(eventName, properties, whichDataChannel);
    }

    /**
     * Non-positive timestamps are ignored, so passing 0 cannot clear a value set earlier.
     */
    public static void updateInstallTs(long installTs) {
        if(installTs>0) {
            LocalStorageUtils.installTsFromGame = installTs;
        }
    }
    /**
     * onSuccess can arrive more than once: startInstall reports it again for a repeat call after a
     * full install.
     */
    public interface OnInstallSdkListener extends Proguard {
        void onError(CGError error);
        void onSuccess();
    }

    /**
     * Registered in onCreate and called for every activity of the app. Each handler that does work
     * first checks that the activity's class name equals launchActivityName, so other activities
     * are ignored, and an empty name makes every handler return early.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onActivityCreated()")
                    .build());
        }

        @ApiAnnotation(clazz = "CGSdk")
        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onActivityDestroyed()：" + (activity!=null ? activity.getClass().getName():"null"))
                    .build());

            if(TextUtils.isEmpty(launchActivityName) || launchActivityName.equals(activity.getClass().getName()) == false)
            {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onActivityDestroyed()：return")
                        .build());
                return ;
            }
            //api接口打印统计
            JSONObject map = LogUtil.getLogMap();
            // The API call map is logged and then cleared each time the launch activity is
            // destroyed.
            if(map != null)
            {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("send api process test broadcast apiTestPrint mapcount123:" + map.length())
                        .build());
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("apiTestPrint:" + map.toString())
                        .build());
                LogUtil.clearLogSet();
            }
            // Queued like the other lifecycle events, so if install never completed, onDestroy
            // stays in pendingJobs.
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onDestroy();
                }
            });
            // Any exception from unregistering through the activity is ignored.
            try {
                if(networkReceiver != null){
                    activity.unregisterReceiver(networkReceiver);
                }
            }catch (Exception e){}

            // Clearing the current activity lets onCreate set up again, and stops flushPendingJobs
            // from posting until a new activity is set.
            ContextConstantUtils.setCurrentActivity(null);
            // Paired with the registration in onCreate, so a later onCreate registers the
            // callbacks only once.
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);

            // Cancels the delayed re-check that onNetWorkChange posted on loss.
            if (networkHandler!=null && networkHandler.hasMessages(0)){
                networkHandler.removeMessages(0);
            }
        }

        @ApiAnnotation(clazz = "CGSdk")
        @Override
        public void onActivityPaused(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onActivityPaused()")
                    .build());
            if(TextUtils.isEmpty(launchActivityName) || launchActivityName.equals(activity.getClass().getName()) == false)
            {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onActivityPaused()：return")
                        .build());
                return ;
            }
            // Foreground is cleared at once; only the CGDataControl call waits for install.
            ContextConstantUtils.setIsAppInForeground(false);
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onPause();
                }
            });
        }

        @ApiAnnotation(clazz = "CGSdk")
        @Override
        public void onActivityResumed(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onActivityResumed()")
                    .build());
            if(TextUtils.isEmpty(launchActivityName) || launchActivityName.equals(activity.getClass().getName()) == false)
            {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onActivityResumed()：return")
                        .build());
                return ;
            }
            Intent intent = activity.getIntent();
            String action = intent.getAction();
            LogUtil.terminal(LogUtil.LogType.d,null, TAG, String.format("onActivityResumed URI action:%s",action));


            if(Intent.ACTION_VIEW.equals(action))
            {
                LogUtil.terminal(LogUtil.LogType.d,null, TAG, "Intent.ACTION_VIEW.equals(action)");

                Uri uri = intent.getData();
                if(uri != null)
                {
                    // Only a cgweb scheme stores a clone of the intent in
                    // ContextConstantUtils.onNewIntent; other schemes are just logged along with
                    // their webcode parameter.
                    if(uri.getScheme().equals("cgweb")) {
                        ContextConstantUtils.onNewIntent = (Intent) intent.clone();
                    }
                    LogUtil.terminal(LogUtil.LogType.d,null, TAG, String.format("onActivityResumed URI scheme:%s,host:%s,",uri.getScheme(),uri.getHost()));
                    String payload = uri.getQueryParameter("webcode");
                    LogUtil.terminal(LogUtil.LogType.d,null, TAG, String.format("onActivityResumed URI payload:%s,",payload));
                }
                else
                {
                    LogUtil.terminal(LogUtil.LogType.d,null, TAG, "uri == null");

                }
            }

            // Resuming makes this the current activity again, the value that install, the version
            // dialog and flushPendingJobs read.
            ContextConstantUtils.setCurrentActivity(activity);
            ContextConstantUtils.setIsAppInForeground(true);
            // Runs on every resume of the launch activity, outside the job queue and before the
            // queued onResume.
            ConfigUtils.handleCalibrate();
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onResume();
                }
            });


        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onActivitySaveInstanceState()")
                    .build());
        }

        @ApiAnnotation(clazz = "CGSdk")
        @Override
        public void onActivityStarted(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onActivityStarted()")
                    .build());
            if(TextUtils.isEmpty(launchActivityName) || launchActivityName.equals(activity.getClass().getName()) == false)
            {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onActivityResumed()：return")
                        .build());
                return ;
            }
            // A new BI session id is created outside the job queue on each start of the launch
            // activity, while the matching clear in onActivityStopped runs inside a queued job.
            CGSDKBiSession.createSessionId("");
            Intent intent = activity.getIntent();

            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("CGSdk onStart intent action =  " + intent.getAction())
                    .build());

            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onStart();
                }
            });
        }

        @ApiAnnotation(clazz = "CGSdk")
        @Override
        public void onActivityStopped(Activity activity) {

            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onActivityStopped()：" + (activity!=null ? activity.getClass().getName():"null"))
                    .build());
            if(TextUtils.isEmpty(launchActivityName) || launchActivityName.equals(activity.getClass().getName()) == false)
            {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onActivityStopped()：return")
                        .build());
                return ;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onStop()")
                    .build());
            // Both onStop and the session id clear wait together until install.
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onStop();
                    CGSDKBiSession.clearSessionId();
                }
            });
        }

    };
}
