/*
 * Builds an analytics event as two Gson objects: top-level attributes (event name, app id,
 * timestamp, session and user id) and a properties object with device, user, locale and install
 * details. When the current user lacks a value, it falls back to values kept in local storage.
 * Subclass constructors call this one and then add their own keys to properties. trace() logs the
 * event and mirrors Core-tagged events to a verification hook. It then either stores the
 * serialized JSON as a database row or hands the event to the analytics singleton, and toString()
 * nests properties under attributes to form the final payload.
 */
package com.caltanix.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.BiEventQueue;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.bi.biException.UnRunSessionStartExcption;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Holds one event; the protected fields let subclasses append to properties after the super
 * constructor returns.
 */
public class BiBaseEvent {
    protected String eventName;
    protected JsonObject attributes;
    protected JsonObject properties;
    protected EventTag eventTag;

    /**
     * Gets the same value as the "ts" attribute, and trace() copies it onto the stored database
     * row so queued events keep their creation time. It stays 0 if the constructor's try block
     * fails before reaching that assignment.
     */
    private long timestamp = 0;

    private final static String LOG_TAG = BiBaseEvent.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("bi", LOG_TAG);

    /**
     * Any exception while filling the objects is printed and swallowed, so the event keeps only
     * the keys added before the failure; the new_user trace at the end still runs.
     */
    public BiBaseEvent(String event, EventTag tag) {
        // Stays 0 unless a stored creation record matches the current user id; it feeds both
        // install_ts and the new_user trace.
        long userIdCreateTs = 0L;

        this.eventName = event;
        this.eventTag = tag;

        // Any "session_end" name hits this guard, and it fires before any payload is built.
        if ("session_end".equals(event) && !CGBi.isIsSessionStarted()) {
            throw new UnRunSessionStartExcption();
        }

        Activity context = ContextConstantUtils.getCurrentActivity();
        String user_id = null;
        String serverId = null;
        String level = null;
        String vipLevel = null;
        String gameUserId = null;

        // With no current user all five values stay null: user_id is then left out, and server id,
        // level and vip level are read from storage instead.
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        if (userInfo != null) {
            user_id = userInfo.getUid();
            serverId = userInfo.getGameServerId();
            level = userInfo.getLevel();
            vipLevel = userInfo.getVipLevel();
            gameUserId = userInfo.getGameUserId();
        }
        // Version name and code joined by a dot, e.g. name "1.4" and code 27 give "1.4.27".
        String game_version = DeviceUtils.getGameVersionName(context) + "." + DeviceUtils
                .getGameVersionCode(context);

        attributes = new JsonObject();
        properties = new JsonObject();

        try {
            attributes.addProperty("event", event);
            attributes.addProperty("app_id", BiEventQueue.getAppTag());
            attributes.addProperty("data_version", BiEventQueue.getDataVersion());

            long appLiveTime = SystemUtil.getAppLiveTime();
            mLogUtil.logToTerminal(
                    mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.d)
                            .logs("bi ts :" + appLiveTime)
                            .build());

            // A live time of 0 or below is replaced by wall-clock milliseconds, so ts and
            // timestamp are not left at 0.
            if (appLiveTime <= 0) {
                appLiveTime = System.currentTimeMillis();
            }

            attributes.addProperty("ts", String.valueOf(appLiveTime));
            timestamp = appLiveTime;

            String sessionId = CGSDKBiSession.getSessionId();
            // An empty string is written rather than leaving out session_id when no session is
            // known.
            sessionId = TextUtils.isEmpty(sessionId) ? "" : sessionId;
            attributes.addProperty("session_id", sessionId);
            if (!TextUtils.isEmpty(user_id)) {
                attributes.addProperty("user_id", user_id);
            }
            properties.addProperty("android_id", DeviceUtils.getAndroidId(context));
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            properties.addProperty("data_from", "android_phone");
            String email = LocalStorageUtils.retrieve(context, "account_email", null);
            if (!TextUtils.isEmpty(email)) {
                properties.addProperty("email", email);
            }

            // The region flag picks which identifiers are read: outside it, a stored oaid and the
            // ad id from the analytics singleton; inside it, an oaid stored under a different key.
            if (!ContextConstantUtils.IS_CHINA) {
                String oaid = LocalStorageUtils.retrieve(context, "huawei_oaid", null);
                if (!TextUtils.isEmpty(oaid)) {
                    properties.addProperty("oaid", oaid);
                }

                String gaid = CGBi.getInstance().getGooglePlayAdId();
                if (!TextUtils.isEmpty(gaid)) {
                    properties.addProperty("gaid", gaid);
                }
            } else {
                String oaid = LocalStorageUtils.retrieve(context, "dd_oaid_tag", null);
                if (!TextUtils.isEmpty(oaid)) {
                    properties.addProperty("oaid", oaid);
                }
            }

            // Server id, level and vip level each prefer the current user's value and otherwise
            // use the most recently saved value from storage; the key is left out only when both
            // are null, so an empty non-null value is still written.
            if (serverId != null) {
                properties.addProperty("gameserver_id", serverId);
            } else {
                serverId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (serverId != null) {
                    properties.addProperty("gameserver_id", serverId);
                }
            }

            if (level != null) {
                properties.addProperty("level", level);
            } else {
                level = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (level != null) {
                    properties.addProperty("level", level);
                }
            }

            if (vipLevel != null) {
                properties.addProperty("vip_level", vipLevel);
            } else {
                vipLevel = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (vipLevel != null) {
                    properties.addProperty("vip_level", vipLevel);
                }
            }

            properties.addProperty("app_version", game_version);
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());

            // The game's language code wins; the system language is used only when the game code
            // is empty.
            String lang = LanguageResourceUtils.getGameLanguageCode();
            if (TextUtils.isEmpty(lang)) {
                lang = SystemUtil.getLanguageCode();
                properties.addProperty("lang", lang);
            } else {
                properties.addProperty("lang", lang);
            }

            // The singleton's install source is used first, then the cached network value; if both
            // are empty the key is absent.
            String install_source = CGBi.getInstance().getInstallSource();
            if (!TextUtils.isEmpty(install_source)) {
                properties.addProperty("install_source", install_source);
            }

            // 如果install_source为空，取缓存的network值
            if (TextUtils.isEmpty(install_source)) {
                String networkInstallSourceFromCache = LocalStorageUtils.retrieve(
                        ContextConstantUtils.getCurrentActivity(),
                        "install_source_network", null);

                if (!TextUtils.isEmpty(networkInstallSourceFromCache)) {
                    properties.addProperty("install_source", networkInstallSourceFromCache);
                }
            }

            if (!TextUtils.isEmpty(gameUserId)) {
                properties.addProperty("game_user_id", gameUserId);
            }

            // app_install_ts is the package first-install time as returned, while install_ts below
            // is chosen by a separate rule.
            properties.addProperty("app_install_ts", SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity()));

            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());

            // The install_ts rule has three cases. With no stored record, it uses the first-launch
            // timestamp. With a record whose fpid equals the current user id, it uses that
            // record's created_ts. In any other case (no user, or another user's record), it uses
            // the first-install time, or now when that is 0 or less.
            String createdTsJson = LocalStorageUtils.retrieve(context, "created_ts", "");
            if (TextUtils.isEmpty(createdTsJson)) {
                properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(context));
            } else {
                // The stored record must parse as a JSON object with an fpid string and a
                // created_ts long; a parse failure jumps to the outer catch and skips all later
                // properties.
                JsonObject createTimeJsonObject = new JsonParser().parse(createdTsJson).getAsJsonObject();
                if (user_id != null && user_id.equals(createTimeJsonObject.get("fpid").getAsString())) {
                    userIdCreateTs = createTimeJsonObject.get("created_ts").getAsLong();
                    mLogUtil.logToTerminal(
                            mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("userIdCreateTs:" + userIdCreateTs)
                                    .build());
                    // For new_user in offline mode the earlier of the record time and the
                    // first-launch time wins, e.g. 5000 and 3000 give 3000.
                    if (ContextConstantUtils.isOffLineMode() && eventName.equals("new_user")) {
                        userIdCreateTs = Math.min(userIdCreateTs, LocalStorageUtils.getFirstLaunchTs(context));
                    }
                    properties.addProperty("install_ts", String.valueOf(userIdCreateTs));
                } else {
                    firstInstallTime = firstInstallTime <= 0 ? System.currentTimeMillis() : firstInstallTime;
                    properties.addProperty("install_ts", String.valueOf(firstInstallTime));
                }
            }

            String timezone = DeviceUtils.getCurrentTimeZone();
            if (timezone != null) {
                properties.addProperty("time_zone", timezone);
            }

            // The ad id helper is called by reflection so the event still builds when that module
            // is absent; a failure is only logged and adid is left out.
            try {
                String adId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "getAdjustId", null, new Object[0]);
                if (!TextUtils.isEmpty(adId)) {
                    properties.addProperty("adid", adId);
                }
            } catch (Exception e) {
                mLogUtil.logToTerminal(
                        mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName(LOG_TAG)
                                .eTag("bi-data-send-sucess")
                                .logs(String.format("ADJUST module not support(%s)",
                                        e.getLocalizedMessage()))
                                .build());
            }

            properties.addProperty("os_sdk_number", Build.VERSION.SDK_INT);

            properties.addProperty("sha-1", DeviceUtils.getSHA1Signature(context));

            properties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(context));

            properties.addProperty("ip", "");
            properties.addProperty("ua", SystemUtil.getWebAgent());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every new_user event also emits a separate trace with the resolved creation time and
        // user id; the time is 0 when no stored record matched.
        if (event.equals("new_user")) {
            JsonObject newUserJson = new JsonObject();
            newUserJson.addProperty("created_ts", userIdCreateTs);
            newUserJson.addProperty("fpid", user_id);
            new RumTraceNormalEvent("new_user", newUserJson).trace();
        }
    }

    /**
     * Call only after construction finished, since it serializes through toString() and reads the
     * timestamp set by the constructor.
     */
    public void trace() {
        mLogUtil.logToTerminal(
                mLogUtil.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs(LogUtil.getJsonFormate(toString(), "BI Trace event"))
                        .build());
        // Only Core-tagged events are mirrored to the verification hook, with the full serialized
        // payload.
        if (eventTag.equals(EventTag.Core)) {
            VerificationUtils.BiSendToPc(eventName, toString(), 1);
        }

        // In offline mode the event is persisted instead of sent whenever the network flag is
        // false or no user id is set. Outside offline mode, or with both network and a user id, it
        // goes to the singleton.
        if (ContextConstantUtils.isOffLineMode()
                && (!SystemUtil.isNetWorkAvailable || TextUtils.isEmpty(ContextConstantUtils.getUserId()))) {

            mLogUtil.logToTerminal(
                    mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format("DB Trace event: %s, toString:%s", eventName, toString()))
                            .build());
            BiBean biBean = new BiBean();

            biBean.setBiJson(toString());
            biBean.setTimeStamp(timestamp);
            biBean.setTag(getEventTag().getTagSuffix());
            // fpid is set on the row only when a user id exists, so rows stored for lack of a user
            // carry none.
            if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
                biBean.setFpid(ContextConstantUtils.getUserId());
            }
            CGDBInstance.getInstance().addBiBean(biBean);
        } else {
            CGBi.getInstance().traceEvent(this);
        }
    }

    public JsonObject getAttributes() {
        return attributes;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    /**
     * Puts properties under the "properties" key of attributes and serializes that object. Because
     * add replaces an existing key, repeated calls keep a single nested copy. Returns an empty
     * string if serialization throws.
     */
    @Override
    public String toString() {
        try {
            attributes.add("properties", properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
