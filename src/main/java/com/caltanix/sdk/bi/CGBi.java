/*
 * Collects analytics events and sends them to a log endpoint, either through a shared BiEventQueue
 * or as single signed HTTP posts that skip the queue. initialize reads the endpoints and retention
 * settings from the module config and creates the queue. Until the queue exists, queue-backed
 * trace calls do nothing, and traceEvent(String, JSONObject) reports an error instead. Lifecycle
 * callbacks from BaseModule drive the session: login and game-server start set a session id and
 * emit start events, stop and logout emit end events while a session is active, and pause and
 * resume save and restore the queue. In offline mode, rows stored in the local database are pruned
 * by age, replayed in packages of twenty when the network is up, and then deleted; the shared
 * DBRemove list and a lock on the instance coordinate the two threads that do this.
 */
package com.caltanix.sdk.bi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiCustomEvent;
import com.caltanix.sdk.bi.events.BiGameInfoEvent;
import com.caltanix.sdk.bi.events.BiKpiDscDataEvent;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionEndEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionStartEvent;
import com.caltanix.sdk.bi.events.BiPaymentFailCustomEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton. All state lives on the instance except the session-started flag and
 * the debug flag, which are static.
 */
public class CGBi extends BaseModule implements Proguard {

    /**
     * Module version string, logged once at the start of initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "7.0.6.0", 0);

    public static final String KEY_GOOGLE_PLAY_AD_ID = "CG_BI_GOOGLE_PLAY_AD_ID";
    /**
     * True between a session-start and a session-end. startGameServer sets it and onUserLogout
     * clears it, while onStart and onStop only read it to decide whether to repeat the session
     * events.
     */
    private static boolean isSessionStarted = false;
    /**
     * Set from the optional debug key of the module config.
     */
    protected static boolean isTraceBiToRum = false;
    private static final CGBi instance = new CGBi();
    /**
     * appTag, dataVersion and endpoint are copied from the module config by initialize and handed
     * to BiEventQueue. The direct-report methods read them too, so they depend on initialize
     * having run.
     */
    private String appTag;
    private String dataVersion;
    private String endpoint;
    /**
     * Filled by the background fetch in initializeGooglePlayAdId. It is also persisted under
     * KEY_GOOGLE_PLAY_AD_ID, so later runs have a fallback.
     */
    private String googlePlayAdId; // Store the adid
    private String installSource;
    /**
     * Null until initialize finishes, which can be after the ping callback. Every queue-backed
     * method checks for null and does nothing before then.
     */
    private BiEventQueue eventQueue;
    private String appKey;
    /**
     * Minimum retention for core rows: 2419200000 ms is 28 × 86,400,000, or 28 days. It is kept as
     * a string and parsed each time it is used.
     */
    private String CORE_DEFAULT_TIMEOUT = "2419200000";
    /**
     * Days that custom rows stay in the offline database before pruning. The config keys
     * offline_timeout or offline_custom_timeout override it, and a value of zero or less becomes 3
     * at prune time.
     */
    private int offlineTimeOut = 14;
    /**
     * Days that core rows stay. The derived span is raised to at least CORE_DEFAULT_TIMEOUT, so
     * with the default of 28 both rules give the same 28 days.
     */
    private int offlineKpiTimeOut = 28;
    /**
     * 86,400,000 ms fits in an int. The later multiplications by day counts happen in long
     * arithmetic because this constant is a long.
     */
    private static final long ONE_DAY_MILLISECONDS = 1000 * 60 * 60 * 24;
    /**
     * Rows marked for deletion during an offline replay. It is created lazily as a
     * CopyOnWriteArrayList inside the synchronized block, filled by checkAndTraceOffLine, and
     * removed from the database in the finally block of each upload pass.
     */
    private List<BiBean> DBRemove = null;
    /**
     * Rows per uploaded offline package. It is also the size of the tail cut from DBRemove when a
     * package cannot be sent.
     */
    private static final int OFFLINE_PACKAGE_COUNT = 20;

    protected static final String LOG_TAG = CGBi.class.getSimpleName();

    public static CGBi getInstance() {
        return instance;
    }

    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    /**
     * Reads bi_app_tag, bi_app_key, data_version and log_agent_url with getString, so a missing
     * key throws. The exception is caught and logged, and the module stays uninitialized with no
     * queue. Optional keys override the defaults. The advertising-id fetch starts before the queue
     * is built.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                    .module(CGBaseLogBean.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                    .build());
            // The value stored under the local key bi_app_key is this tag, not appKey.
            appTag = config.getString("bi_app_tag");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "bi_app_key", appTag);
            appKey = config.getString("bi_app_key");
            dataVersion = config.getString("data_version");
            endpoint = config.getString("log_agent_url");

            // Passed to BiEventQueue; it stays 1 unless cache_threshold is given.
            int cacheThreshold = 1;
            if (config.has("offline_timeout")) {
                offlineTimeOut = config.getInt("offline_timeout");
            }
            if (config.has("debug")) {
                isTraceBiToRum = config.getBoolean("debug");
            }
            // Read after offline_timeout, so when both keys are present this one sets the custom
            // retention.
            if (config.has("offline_custom_timeout")) {
                offlineTimeOut = config.getInt("offline_custom_timeout");
            }
            if (config.has("offline_kpi_timeout")) {
                offlineKpiTimeOut = config.getInt("offline_kpi_timeout");
            }
            String endPointBackup = null;
            if (config.has("log_agent_url_backup")) {
                endPointBackup = config.getString("log_agent_url_backup");
            }
            if (config.has("cache_threshold")) {
                cacheThreshold = config.getInt("cache_threshold");
            }

            initializeGooglePlayAdId();

            // Without a backup URL the queue is built at once. With one, creation waits for the
            // ping result, so events traced before the callback find no queue and are dropped or
            // refused.
            if (!TextUtils.isEmpty(endPointBackup)) {
                String[] urlStrings = endpoint.split("/");
                if (urlStrings.length > 0) {
                    String finalEndPointBackup = endPointBackup;
                    int finalCacheThreshold = cacheThreshold;
                    // Fall back to the backup endpoint when the primary host is unreachable
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isSuccess) {
                            // A failed ping replaces the endpoint field permanently, so the queue
                            // and the direct-report methods both use the backup from then on.
                            if (!isSuccess) {
                                endpoint = finalEndPointBackup;
                            }
                            // The queue is built after the endpoint decision so it gets the final
                            // URL. moduleInitialized is set after it, so traceEvent(String,
                            // JSONObject) accepts events only once the queue exists.
                            eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint, finalCacheThreshold);
                            moduleInitialized = true;
                        }
                    }, endpoint);
                }
            } else {
                eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint, cacheThreshold);
                moduleInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                    .module(CGBaseLogBean.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("BI Module initialize failed")
                    .build());
        }
    }

    /**
     * Hands everything queued to forceFlush. onStop calls this right after emitting the
     * session-end events.
     */
    public void flush() {
        if (eventQueue != null) {
            eventQueue.forceFlush();
        }
    }

    public String getInstallSource() {
        return installSource;
    }

    /**
     * Drops the event silently while the queue has not been created.
     */
    public void traceEvent(BiBaseEvent event) {
        if (eventQueue != null) {
            eventQueue.add(event);
        }
    }

    /**
     * Queues the object's JSON text as one Custom record. The last argument is the record count,
     * in the same way that traceOffLineEvent passes the package size.
     */
    public void traceRawEvent(JSONObject data) {
        if (eventQueue != null) {
            eventQueue.add(EventTag.Custom, data.toString(), 1);
        }
    }

    /**
     * Joins already-serialized rows with newlines into one payload and queues it under the given
     * tag with the row count. For example, 20 rows make one payload of 20 lines with count 20.
     */
    private void traceOffLineEvent(EventTag tag, List<String> dataList) {
        if (eventQueue != null) {
            String packageString = TextUtils.join("\n", dataList);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                    .module(CGBaseLogBean.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("packageString:" + packageString)
                    .build());
            eventQueue.add(tag, packageString, dataList.size());
        }
    }

    /**
     * Routes named events from the host. Before initialization it drops the event, first showing a
     * toast outside production (posted to the UI thread, which Toast needs) or logging in
     * production. properties must not be null; onTraceData substitutes an empty object. The
     * org.json object becomes a Gson object by re-parsing its text.
     */
    public void traceEvent(String eventId, JSONObject properties) {
        if (!moduleInitialized) {
            if (!RuntimeConstantsUtils.isProduction()) {
                ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextConstantUtils.getCurrentActivity(),
                                "[CaltaNix error] bi module has not initialed", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                        .module(CGBaseLogBean.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("[CaltaNix error] bi module has not initialed")
                        .build());
            }
            return;
        }
        JsonObject props = new JsonParser().parse(properties.toString()).getAsJsonObject();
        // payment goes to the core channel with its properties. session_start, session_end and
        // new_user map to dedicated KPI events that ignore the passed properties. Any other id
        // becomes a custom event.
        switch (eventId) {
            case "payment": {
                new BiCustomEvent(eventId, EventTag.Core, props).trace();
                break;
            }
            case "session_start": {
                new BiKpiSessionStartEvent().trace();
                break;
            }
            case "session_end": {
                new BiKpiSessionEndEvent().trace();
                break;
            }
            case "new_user": {
                new BiKpiNewUserEvent().trace();
                break;
            }
            default: {
                new BiCustomEvent(eventId, EventTag.Custom, props).trace();
                break;
            }
        }
    }

    public static void setIsSessionStarted(boolean isSessionStarted) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                .module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("setIsSessionStarted:").build());
        CGBi.isSessionStarted = isSessionStarted;
    }

    /**
     * Logs on every call. It is the guard used by startGameServer, onStart, onStop and
     * onUserLogout.
     */
    public static boolean isIsSessionStarted() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                .module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("isIsSessionStarted:" + isSessionStarted).build());
        return isSessionStarted;
    }

    /**
     * These static getters delegate to static getters on BiEventQueue instead of reading this
     * instance's fields.
     */
    public static String getAppKey() {
        return BiEventQueue.getAppKey();
    }

    public static String getAppTag() {
        return BiEventQueue.getAppTag();
    }

    public static String getDataVersion() {
        return BiEventQueue.getDataVersion();
    }

    public static String getBiServerUrl() {
        return BiEventQueue.getBiServerUrl();
    }

    //<editor-fold desc="GAC Module Lifecycle">
    @Override
    public void onNewUser(String c_uid) {
        // Starts a fresh session id and emits the new-user KPI event. It leaves the
        // session-started flag untouched.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("onNewUser cgbi session started").build());
        CGSDKBiSession.createSessionId("");
        new BiKpiNewUserEvent().trace();
    }

    private String mUid;

    /**
     * Runs on each login in this order: record the uid, renew the session id, report a pending
     * shortlink login, start the offline replay when in offline mode, and report the stored faid
     * if there is one.
     */
    @Override
    public void onUserLogin(String cUid) {
        this.mUid = cUid;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("onUserLogin cgbi session started").build());
        CGSDKBiSession.createSessionId("");
        String senderId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID", null);
        String token = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN", null);
        // A sender id and token left in storage mark a shortlink open, and both must be non-empty.
        // They are wiped after reporting so the same shortlink is reported once. The user's
        // new-user flag is read into the event before it is cleared.
        if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(token)) {
            HashMap<String, Object> loginFromShortLinkPropertyMap = new HashMap<>();
            loginFromShortLinkPropertyMap.put("sender_id", String.valueOf(senderId));
            loginFromShortLinkPropertyMap.put("token", String.valueOf(token));
            loginFromShortLinkPropertyMap.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
            loginFromShortLinkPropertyMap.put("new_user", ContextConstantUtils.getCurrentUser().isIsNewUser() ? "1" : "0");
            ContextConstantUtils.getCurrentUser().setIsNewUser(false);
            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.login_from_shortlink, loginFromShortLinkPropertyMap);

            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
        }
        //flush all data
        if (ContextConstantUtils.isOffLineMode()) {
            // The work runs on a new thread because it reads, prunes and deletes database rows and
            // builds network packages.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A non-positive retention falls back to 3 days. The corrected value is
                    // written back to the field, so later passes also see 3.
                    if (offlineTimeOut <= 0) {
                        offlineTimeOut = 3;
                    }
                    long timeout = ONE_DAY_MILLISECONDS * offlineTimeOut;
                    // Deletes custom rows older than the timeout. For example, 14 days gives 14 ×
                    // 86,400,000 = 1,209,600,000 ms.
                    boolean isSuccess = CGDBInstance.getInstance().removeTimeOutBeans(timeout, EventTag.Custom.getTagSuffix());
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                            .module(CGBaseLogBean.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(isSuccess ? "custom offlineTimeout clear success" : "custom offlineTimeout not clear date or clear fail ")
                            .build());
                    long timeoutCore = ONE_DAY_MILLISECONDS * offlineKpiTimeOut;
                    // Core retention is never below 28 days. A configured 7 gives 604,800,000 ms,
                    // which is raised to 2,419,200,000. A configured 40 gives 3,456,000,000 and is
                    // kept. A negative setting also falls to the floor.
                    if (timeoutCore < 0 || timeoutCore < Long.parseLong(CORE_DEFAULT_TIMEOUT)) {
                        timeoutCore = Long.parseLong(CORE_DEFAULT_TIMEOUT);
                    }
                    boolean isSuccess2 = CGDBInstance.getInstance().removeTimeOutBeans(timeoutCore, EventTag.Core.getTagSuffix());
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                            .module(CGBaseLogBean.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(isSuccess2 ? "core offlineTimeout clear success" : "core offlineTimeout not clear date or clear fail ")
                            .build());
                    // Replay runs only when connected. Otherwise the rows that survived pruning
                    // stay in the database for a later netWorkConnection pass.
                    if (SystemUtil.isNetWorkAvailable) {
                        // DBRemove is shared with the netWorkConnection upload thread; one upload
                        // runs at a time, so the other reads the rows only after these are deleted.
                        synchronized (CGBi.this) {
                            if (DBRemove == null) {
                                DBRemove = new CopyOnWriteArrayList<>();
                            }
                            try {
                                EventTag eventTypeCore = EventTag.Core;
                                // Core rows are packaged and queued before custom rows, each under
                                // its own tag.
                                List<BiBean> beanList = CGDBInstance.getInstance().getAllBiBeansByTag(eventTypeCore.getTagSuffix());
                                checkAndTraceOffLine(beanList, eventTypeCore);
                                beanList.clear();
                                List<BiBean> customBeans = CGDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom.getTagSuffix());
                                checkAndTraceOffLine(customBeans, EventTag.Custom);
                            } finally {
                                // Runs even when the replay throws, deleting the rows collected in
                                // DBRemove. Rows cut from DBRemove after a network drop stay in
                                // the database for the next pass.
                                if (DBRemove != null && DBRemove.size() > 0) {
                                    CGDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                                }
                            }
                        }
                    }
                }
            }).start();
        }
        // faid is reported on every login while it is stored. Unlike the shortlink keys, it is not
        // wiped afterwards.
        String faid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "cg_faid", null);
        if (!TextUtils.isEmpty(faid)) {
            HashMap<String, Object> sdkCollectionMap = new HashMap<>();
            sdkCollectionMap.put("faid", String.valueOf(faid));
            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.sdk_collection, sdkCollectionMap);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkCollectionEventReport fail," + "because faid is null ").build());
        }
    }

    /**
     * Returns early while a session is active, so repeated calls emit no extra session-start
     * events. It reuses an existing session id and creates one only when none is set. The start
     * and game-info events go out only if a non-empty id exists afterwards.
     */
    public static void startGameServer() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startGameServer");
        if (isIsSessionStarted()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("startGameServer return").build());
            return;
        }
        if (TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            CGSDKBiSession.createSessionId("");
        }
        if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("startGameServer sessionid!=null").build());
            setIsSessionStarted(true);
            new BiKpiSessionStartEvent().trace();
            new BiGameInfoEvent().trace();
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject properties, int whichDataChannel) {
        // bit 4 selects the ThinkingGame channel
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).
                logs(String.format(Locale.getDefault(), "[century game] CGBi onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d", whichDataChannel, whichDataChannel & 4)).build());
        // -1 selects every channel. For example, 6 (binary 110) has bit 4 set and is traced here.
        // 64 lacks bit 4 and reaches only the self-attribution branch. 68 is traced here but is
        // not equal to 64, so it skips self attribution.
        if (whichDataChannel == -1 || (whichDataChannel & 4) != 0) {
            if (properties == null) {
                properties = new JSONObject();
            }
            // The DSC data event bypasses the id switch and takes the properties as its payload.
            if ("BiKpiDscDataEvent".equals(eventName)) {
                new BiKpiDscDataEvent(properties).trace();
            } else {
                traceEvent(eventName, properties);
            }
        }
        // channel 64 is reported as a self attribution event
        if (whichDataChannel == 64) {
            sdkSelfAttributionEventReport(eventName, BiSingleEventName.self_attribution_event, properties);
        }
    }

    /**
     * Turns stored rows into packages of OFFLINE_PACKAGE_COUNT and queues them, adding each row to
     * DBRemove as it is packed. The caller must hold the instance lock and have created DBRemove.
     * For example, 45 rows give two packages of 20 inside the loop and a final package of 5 after
     * it. A row whose JSON fails to parse is skipped, and is neither sent nor marked for deletion.
     */
    private void checkAndTraceOffLine(List<BiBean> list, EventTag eventTag) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (list != null && list.size() > 0) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("get db data:" + " size:" + list.size() + "   eventType:" + eventTag.name()).build());
            int preCount = 0;
            List<String> dataList = new ArrayList<>();
            // created_ts holds a JSON object with created_ts and fpid fields. It is read once per
            // call and is empty when no account record is stored.
            String json = LocalStorageUtils.retrieve(activity, "created_ts", "");
            long createTs = LocalStorageUtils.getFirstLaunchTs(activity);
            for (BiBean bean : list) {
                try {
                    JSONObject obj = new JSONObject(bean.getBi_json());
                    // Rows that already carry an fpid are sent as stored.
                    if (!TextUtils.isEmpty(bean.getFpid())) {
                        preCount++;
                        dataList.add(obj.toString());
                        DBRemove.add(bean);
                        // The network is checked once per full package when it fills, not for each
                        // row.
                        if (preCount == OFFLINE_PACKAGE_COUNT) {
                            preCount = 0;
                            if (SystemUtil.isNetWorkAvailable) {
                                traceOffLineEvent(eventTag, dataList);
                                dataList.clear();
                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("get db data: network error").build());
                                // When the network drops mid-upload, the unsent package's rows
                                // leave the delete list and the method returns, so only packages
                                // already sent are deleted; the rest are retried later.
                                DBRemove.subList(DBRemove.size() - OFFLINE_PACKAGE_COUNT, DBRemove.size()).clear();
                                return;
                            }
                        }
                    } else {
                        // Rows saved without an fpid get user_id from the stored record.
                        // install_ts becomes the earlier of first launch and account creation; for
                        // example, first launch 5000 and created_ts 3000 give 3000. When no record
                        // is stored, the row is sent unchanged.
                        if (!TextUtils.isEmpty(json)) {
                            JSONObject jObject = new JSONObject(json);
                            long userIdCreateTs = Math.min(createTs, Long.parseLong(jObject.getString("created_ts")));
                            obj.put("user_id", jObject.getString("fpid"));
                            // If the row has no properties object this throws a JSONException,
                            // which is caught below. The row is then skipped before it is added to
                            // DBRemove.
                            JSONObject properties = obj.getJSONObject("properties");
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("userIdCreateTs:" + userIdCreateTs).build());
                            properties.put("install_ts", userIdCreateTs);
                            obj.put("properties", properties);
                        }
                        preCount++;
                        dataList.add(obj.toString());
                        DBRemove.add(bean);
                        if (preCount == OFFLINE_PACKAGE_COUNT) {
                            preCount = 0;
                            if (SystemUtil.isNetWorkAvailable) {
                                traceOffLineEvent(eventTag, dataList);
                                dataList.clear();
                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("get db data: network error").build());
                                // The same rollback as in the fpid branch: the last 20 entries are
                                // the unsent package. For example, if the third package fails with
                                // 60 entries collected, entries 40 to 59 are removed and 40 remain
                                // for deletion.
                                DBRemove.subList(DBRemove.size() - OFFLINE_PACKAGE_COUNT, DBRemove.size()).clear();
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sends the remainder that is smaller than a full package. The network is not
            // re-checked for it.
            if (preCount > 0 && dataList.size() > 0) {
                traceOffLineEvent(eventTag, dataList);
            }
        }
    }

    @Override
    public void onUserLogout() {
        // Emits session end and game info only if a session was started. It then clears the flag
        // and the session id, so the next login or startGameServer begins a new session.
        this.mUid = null;
        if (isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            new BiGameInfoEvent().trace();
            setIsSessionStarted(false);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("Session ended").build());
        CGSDKBiSession.clearSessionId();
    }

    /**
     * A null errorInfo means success. Then real_amount, real_currency, title and product_type are
     * required: a missing one throws, is logged, and no payment event is sent. The other fields
     * default to empty strings or 0. Otherwise a payment-failure event is sent with the sku, the
     * payment id, the error type and the whole error object as text.
     */
    @Override
    public void onPayment(String cGSkuIdWithEnvTag, String paymentId, String checkoutId, JSONObject bInfo, JSONObject errorInfo) {
        if (errorInfo == null) {
            try {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("amount", bInfo.getString("real_amount"));
                jsonObject.addProperty("currency", bInfo.getString("real_currency"));
                jsonObject.addProperty("iap_product_id", cGSkuIdWithEnvTag);
                jsonObject.addProperty("iap_product_name", bInfo.getString("title"));
                jsonObject.addProperty("iap_product_type", bInfo.getString("product_type"));
                jsonObject.addProperty("transaction_id", paymentId);
                // transaction_id from the purchase info is stored as cg_transaction_id, because
                // the transaction_id key already holds paymentId.
                if (bInfo.has("transaction_id")) {
                    jsonObject.addProperty("cg_transaction_id", bInfo.getString("transaction_id"));
                }
                if (bInfo.has("type")) {
                    jsonObject.addProperty("payment_processor", bInfo.getString("type"));
                }
                String virtual_currency = "";
                if (bInfo.has("virtual_currency")) {
                    virtual_currency = bInfo.getString("virtual_currency");
                }
                jsonObject.addProperty("d_currency_received_type", virtual_currency);
                // In this path these two keys are always present, with empty values.
                jsonObject.addProperty("m_currency_received", "");
                jsonObject.addProperty("c_items_received", "");
                String orderId = "";
                if (bInfo.has("orderId")) {
                    orderId = bInfo.getString("orderId");
                }
                jsonObject.addProperty("order_id", orderId);

                int isTest = 0;
                if (bInfo.has("is_test")) {
                    isTest = bInfo.getInt("is_test");
                }
                jsonObject.addProperty("is_test", isTest);
                new BiKpiPaymentEvent(jsonObject).trace();
            } catch (JSONException e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                        .module(CGBaseLogBean.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Failed to trace payment event")
                        .build());
                e.printStackTrace();
            }
        } else {
            String type = null;
            if (errorInfo != null) {
                try {
                    // If type is missing it stays null, and the failure event is still sent.
                    type = errorInfo.getString("type");
                    errorInfo.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            new BiPaymentFailCustomEvent("", "", cGSkuIdWithEnvTag, "", "", paymentId, type, "", "", "", errorInfo.toString()).trace();

        }
    }

    /**
     * Re-emits session start and game info when the app returns to the foreground within an active
     * session. This pairs with the end events that onStop sends under the same condition.
     */
    @Override
    public void onStart() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CaltaNix Bi onStart");
        if (CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {
            new BiKpiSessionStartEvent().trace();
            new BiGameInfoEvent().trace();
        }
    }

    /**
     * Restores what onPause saved, and does nothing before the queue exists.
     */
    @Override
    public void onResume() {
        if (eventQueue != null) {
            eventQueue.restoreAll();
        }
    }

    /**
     * Saves the queue's contents so that onResume can restore them.
     */
    @Override
    public void onPause() {
        if (eventQueue != null) {
            eventQueue.saveAll();
        }
    }

    /**
     * Emits session end and game info and flushes, but only when a session id exists and the
     * started flag is set. The flag stays set, so onStart can later re-emit the start events.
     */
    @Override
    public void onStop() {
        if (CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            new BiGameInfoEvent().trace();
            flush();
        }
    }

    /**
     * Emits session end whenever a session id exists, even if the started flag is false, and does
     * not flush.
     */
    @Override
    public void onDestroy() {
        if (CGSDKBiSession.getSessionId() != null) {
            new BiKpiSessionEndEvent().trace();
        }
    }
    //</editor-fold>

    private void initializeGooglePlayAdId() {
        // Fetches the advertising ID through reflection, so a missing Play services class ends in
        // the catch instead of a link error. The call runs on a new thread because
        // getAdvertisingIdInfo blocks and must not run on the main thread. The fetch is skipped
        // when an id is already cached or ContextConstantUtils.IS_CHINA is set.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("CGBi initializeGooglePlayAdId").build());

        if (googlePlayAdId != null || ContextConstantUtils.IS_CHINA) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object adInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class}, ContextConstantUtils.getCurrentActivity());
                    googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfo, "getId", null);
                    if (googlePlayAdId != null) {
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d)
                            .logs("Google Play advertising ID: " + googlePlayAdId).build());
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.e)
                            .logs("Failed to retrieve Google Play advertising ID").build());
                }
            }
        }).start();
    }

    /**
     * The fetch this starts is asynchronous. A first call therefore normally falls through to the
     * value persisted by an earlier run, and may return null.
     */
    public String getGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("CGBi getGooglePlayAdId").build());
        if (googlePlayAdId == null) {
            // If the adid has not been retrieved yet, try to fetch it
            initializeGooglePlayAdId();
        }
        if (googlePlayAdId != null) {
            // Return the cached adid
            return googlePlayAdId;
        } else {
            //local adid if null
            String storedAdId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_GOOGLE_PLAY_AD_ID, null);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("get google play ad id from local = " + storedAdId).build());
            return storedAdId;
        }
    }

    /**
     * Called on connectivity changes. In offline mode it first prunes expired rows on the calling
     * thread, using the same rules as onUserLogin. It then starts a replay thread only if the
     * device is connected and an account record (created_ts) is stored.
     */
    @Override
    public void netWorkConnection(boolean isNetWorkAvailable) {
        super.netWorkConnection(isNetWorkAvailable);
        if (ContextConstantUtils.isOffLineMode()) {
            if (offlineTimeOut <= 0) {
                offlineTimeOut = 3;
            }
            long timeout = ONE_DAY_MILLISECONDS * offlineTimeOut;
            boolean isSuccess = CGDBInstance.getInstance().removeTimeOutBeans(timeout, EventTag.Custom.getTagSuffix());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(isSuccess ? "custom offlineTimeout clear success" : "custom offlineTimeout not clear date or clear fail ").build());

            long timeoutCore = ONE_DAY_MILLISECONDS * offlineKpiTimeOut;
            // The same 28-day floor as in onUserLogin.
            if (timeoutCore < 0 || timeoutCore < Long.parseLong(CORE_DEFAULT_TIMEOUT)) {
                timeoutCore = Long.parseLong(CORE_DEFAULT_TIMEOUT);
            }
            boolean isSuccess2 = CGDBInstance.getInstance().removeTimeOutBeans(timeoutCore, EventTag.Core.getTagSuffix());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(isSuccess2 ? "core offlineTimeout clear success" : "core offlineTimeout not clear date or clear fail ").build());
        }
        String json = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "created_ts", "");
        if (ContextConstantUtils.isOffLineMode() && SystemUtil.isNetWorkAvailable && !TextUtils.isEmpty(json)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One upload runs at a time; see onUserLogin.
                    synchronized (CGBi.this) {
                        if (DBRemove == null) {
                            DBRemove = new CopyOnWriteArrayList<>();
                        }
                        try {
                            EventTag eventTypeCore = EventTag.Core;
                            List<BiBean> beanList = CGDBInstance.getInstance().getAllBiBeansByTag(eventTypeCore.getTagSuffix());
                            // Unlike onUserLogin, null or empty lists are skipped here before
                            // checkAndTraceOffLine is called.
                            if (beanList != null && beanList.size() > 0) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("get db data:" + " size:" + beanList.size() + "   eventType:core").build());
                                checkAndTraceOffLine(beanList, eventTypeCore);
                                beanList.clear();
                            }
                            List<BiBean> customBeans = CGDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom.getTagSuffix());
                            if (customBeans != null && customBeans.size() > 0) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("get db data:" + " size:" + customBeans.size() + "   eventType:custom").build());
                                checkAndTraceOffLine(customBeans, EventTag.Custom);
                                customBeans.clear();
                            }
                        } finally {
                            if (DBRemove != null && DBRemove.size() > 0) {
                                CGDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * The final endpoint after the ping decision in initialize; it is null before initialize sets
     * it.
     */
    public String getEndpoint() {
        return this.endpoint;
    }

    /*直接调用lib上报的日志*/
    public void sdkInnerEventReport(String eventId, BiSingleEventName eventName, String properties) {
        // Builds one event and posts it directly, bypassing the queue, so it is neither batched
        // nor persisted, and a failed request is only logged. An empty string gives empty
        // properties. Invalid JSON throws inside the try, and the event is dropped.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format(Locale.getDefault(), " eventName:%s", eventName.name())).build());
        try {
            JsonObject jsonObject;
            if (!TextUtils.isEmpty(properties)) {
                jsonObject = JsonParser.parseString(properties).getAsJsonObject();
            } else {
                jsonObject = new JsonObject();
            }
            final BiBaseEvent eventRequest = new BiCustomEvent(eventId, jsonObject);
            final JsonObject message = eventRequest.getAttributes();
            // data_version defaults to 2.0 when initialize has not set one.
            message.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            message.addProperty("app_id", appTag);
            // The timestamp comes from app live time, falling back to wall-clock time when that is
            // zero or negative. The same ts goes into the body, the URL and the signature, so the
            // three must stay equal.
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            message.addProperty("ts", ts);
            message.addProperty("event", eventId);

            // user_id comes from the most recently stored user id, or "unknown" when none is
            // stored.
            String recentUserId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            message.addProperty("user_id", TextUtils.isEmpty(recentUserId) ? "unknown" : recentUserId);
            message.add("properties", eventRequest.getProperties());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport = " + message.toString()).build());
            String msg_tag = eventName.mtag;
            // The signature covers the tag, the timestamp text and the event's own key. The URL
            // carries num=1 because the body holds one record.
            String signature = EncryptionUtils.makeSignature(msg_tag, String.valueOf(ts), eventName.mkey);
            String request_url = this.getEndpoint() + "?tag=" + msg_tag + "&timestamp=" + ts + "&num=" + 1 + "&signature=" + signature;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport sdk_collection events params, request url = " + request_url + " message = : " + message.toString()).build());

            CGStringRequest postRequest = new CGStringRequest(request_url,
                    message.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport sdk_collection  events flushed success, request: " + response).build());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport sdk_collection events flushed, error: " + error.toString()).build());
                        }
                    }
            );

            NetworkUtils.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //直接调用lib上报的日志
    public void sdkSingleEventReport(BiSingleEventName eventName, HashMap<String, Object> properties) {
        // Sends the same kind of direct signed post as sdkInnerEventReport, with three
        // differences. The body starts from CGBiDataMsg.getBiAttributionData. The properties come
        // from a map, where null gives an empty object, and always receive sdk_distinct_id. The
        // signature comes from DeviceUtils rather than EncryptionUtils.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), " eventName:%s", eventName.name())).build());
        try {
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }

            JSONObject eventPostData = CGBiDataMsg.getBiAttributionData(eventName.name(), ts);
            Activity main = ContextConstantUtils.getCurrentActivity();
            JSONObject jsonObject = null;
            if (properties == null) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(properties);
            }
            jsonObject.put("sdk_distinct_id", DeviceUtils.getDistinctId(main));

            eventPostData.put("properties", jsonObject);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkCollectionEventReport = " + eventPostData.toString()).build());
            String msg_tag = eventName.mtag;
            String signature = DeviceUtils.makeSignature(msg_tag, String.valueOf(ts), eventName.mkey);
            String request_url = this.getEndpoint() + "?tag=" + msg_tag + "&timestamp=" + ts + "&num=" + 1 + "&signature=" + signature;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdk_collection events params, request url = " + request_url + " message = : " + eventPostData.toString()).build());

            CGStringRequest postRequest = new CGStringRequest(request_url,
                    eventPostData.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdk_collection  events flushed success, request: " + response).build());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdk_collection events flushed, error: " + error.toString()).build());
                        }
                    }
            );

            NetworkUtils.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //直接调用lib上报的日志
    private void sdkSelfAttributionEventReport(String eventName, BiSingleEventName biSingleEventName, JSONObject param) {
        // Event names that CGBiDataMsg does not accept are logged and dropped. Parameters are
        // filtered through getAvailableParams, and a size difference is logged as lost params. A
        // param object is added only when at least one parameter survives.
        if (!CGBiDataMsg.isAvailableSelfAttributionEventName(eventName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs(String.format(Locale.getDefault(), "[error] eventName:%s sdkSelfAttributionEventReport fail", eventName)).build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), "sdkSelfAttributionEventReport eventName:%s", eventName)).build());
        try {
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            JSONObject eventPostData = CGBiDataMsg.getBiAttributionData(eventName, ts);

            JSONObject jsonObject = new JSONObject();
            Activity main = ContextConstantUtils.getCurrentActivity();
            jsonObject.put("sdk_distinct_id", DeviceUtils.getDistinctId(main));
            if (param != null) {
                JSONObject availableParams = CGBiDataMsg.getAvailableParams(param);
                if (param.length() != availableParams.length()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).logs(String.format(Locale.getDefault(), "[warning] eventName:%s sdkSelfAttributionEventReport lost some params. \n original params:%s.\n send params:%s", eventName, param.toString(), availableParams.toString())).build());
                }
                if (availableParams != null && availableParams.length() > 0) {
                    jsonObject.put("param", availableParams);
                }
            }

            //ip
            jsonObject.put("ip", "");
            //os
            jsonObject.put("os", DeviceUtils.getOsName());
            //os_version
            jsonObject.put("os_version", DeviceUtils.getOsVersion());
            //install_ts
            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());
            // install_ts is the earlier of the package's first-install time and the stored account
            // creation time. For example, install 5000 and created 3000 give 3000. Without a
            // stored record, the install time is used.
            String json = LocalStorageUtils.retrieve(main, "created_ts", "");
            if (!TextUtils.isEmpty(json)) {
                JSONObject jObject = new JSONObject(json);
                long userIdCreateTs = Math.min(firstInstallTime, Long.parseLong(jObject.getString("created_ts")));
                jsonObject.put("install_ts", userIdCreateTs);
            } else {
                jsonObject.put("install_ts", firstInstallTime);
            }
            eventPostData.put("properties", jsonObject);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkCollectionEventReport = " + eventPostData.toString()).build());
            // The tag and key come from biSingleEventName, while the event name in the body is the
            // caller's eventName.
            String msg_tag = biSingleEventName.mtag;
            String signature = DeviceUtils.makeSignature(msg_tag, String.valueOf(ts), biSingleEventName.mkey);
            String request_url = this.getEndpoint() + "?tag=" + msg_tag + "&timestamp=" + ts + "&num=" + 1 + "&signature=" + signature;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdk_collection events params, request url = " + request_url + " message = : " + eventPostData.toString()).build());

            CGStringRequest postRequest = new CGStringRequest(request_url,
                    eventPostData.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkSelfAttributionEventReport  events flushed success, request: " + response).build());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkSelfAttributionEventReport events flushed, error: " + error.toString()).build());
                        }
                    }
            );

            NetworkUtils.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void installedFromShortLink(HashMap<String, Object> paramMap) {
        this.sdkSingleEventReport(BiSingleEventName.installed_from_shortlink, paramMap);
    }

    public void loginFromShortLink(HashMap<String, Object> paramMap) {
        this.sdkSingleEventReport(BiSingleEventName.login_from_shortlink, paramMap);
    }

    /**
     * The Inner variants take a JSON string and use the enum's name as the event id. The map
     * variants above go through sdkSingleEventReport.
     */
    public void loginFromShortLinkInner(String paramStr) {
        this.sdkInnerEventReport(BiSingleEventName.login_from_shortlink.name(), BiSingleEventName.login_from_shortlink, paramStr);
    }

    public void installedFromShortLinkInner(String paramStr) {
        this.sdkInnerEventReport(BiSingleEventName.installed_from_shortlink.name(), BiSingleEventName.installed_from_shortlink, paramStr);
    }

    //获取要上报数据的base_data
    public String getBiBaseDataProperties(String properties) {
        // Returns the parsed properties with data_version, app_id, user_id and session_id added
        // inside the properties object itself. It returns null if the string is not a JSON object.
        // Empty input yields just those four keys.
        String result = null;
        try {
            JsonObject jsonObject;
            if (!TextUtils.isEmpty(properties)) {
                jsonObject = JsonParser.parseString(properties).getAsJsonObject();
            } else {
                jsonObject = new JsonObject();
            }
            final BiBaseEvent eventRequest = new BiCustomEvent("", jsonObject);
            eventRequest.getProperties().addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            eventRequest.getProperties().addProperty("app_id", appTag);

            String uid = ContextConstantUtils.getUserId();
            eventRequest.getProperties().addProperty("user_id", TextUtils.isEmpty(uid) ? "unknown" : uid);

            String session_id = CGSDKBiSession.getSessionId();
            eventRequest.getProperties().addProperty("session_id", TextUtils.isEmpty(session_id) ? "" : session_id);
            result = eventRequest.getProperties().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //获取要上报数据的base_data
    public String getBiBaseData(String properties) {
        // Unlike getBiBaseDataProperties, the base fields go on the outer message and the caller's
        // properties are nested under properties. This method adds no session_id or ts itself, and
        // it returns null on bad JSON.
        String result = null;
        try {
            JsonObject jsonObject;
            if (!TextUtils.isEmpty(properties)) {
                jsonObject = JsonParser.parseString(properties).getAsJsonObject();
            } else {
                jsonObject = new JsonObject();
            }
            final BiBaseEvent eventRequest = new BiCustomEvent("", jsonObject);
            final JsonObject message = eventRequest.getAttributes();
            message.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            message.addProperty("app_id", appTag);
            String uid = ContextConstantUtils.getUserId();
            message.addProperty("user_id", TextUtils.isEmpty(uid) ? "unknown" : uid);
            message.add("properties", eventRequest.getProperties());
            result = message.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }
}
