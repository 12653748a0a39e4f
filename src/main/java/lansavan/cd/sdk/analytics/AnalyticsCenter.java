/*
 * Fans analytics events and user properties out to several back ends: Facebook and Firebase
 * through their bridge classes, and CaltaNix through CaltaNixCenter, which the TGA-named methods
 * send to. init has to run first, because FacebookBridge and FirebaseBridge drop calls until their
 * loggers exist. Event parameters arrive as a JSON string and are converted to a Bundle for
 * Facebook and Firebase and to a JSONObject for CaltaNix.
 */
package lansavan.cd.sdk.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import lansavan.cd.sdk.caltanix.CaltaNixCenter;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.tools.Tools;

public class AnalyticsCenter {
    /**
     * Initializes the bridges, then asks Firebase for its app instance id, which is stored as the
     * "faid" user property once it is known. Finally it logs a new_session event, whose null
     * parameters become an empty object.
     */
    public static void init(Application application, Context context) {

        TGABridge.init(context);
        FacebookBridge.init(application);
        FirebaseBridge.init(context);

        FirebaseBridge.getFirebaseAppInstanceId(firebaseAppId -> {
            if (!TextUtils.isEmpty(firebaseAppId)) {
                setTGANormal("faid", firebaseAppId);
                LogCenter.eTest("faid: " + firebaseAppId);
            }
        });

        logTGA("new_session", null);
    }

    public static void sendAll(String key, String value) {
        // When Tools.jsonString2Bundle returns null, Facebook and Firebase get an empty Bundle,
        // while logTGA still receives the raw string and parses it itself.
        Bundle params = Tools.jsonString2Bundle(value);
        if (params == null) {
            params = new Bundle();
        }

        logFacebook(key, params);
        logFirebase(key, params);
        logTGA(key, value);

        if (Tools.isApkInDebug()) {
            LogCenter.eTest("AllAnalytics", String.format("key = %s, value = %s", key, value));
        }
    }

    public static String getUserDistinctId() {
        return CaltaNixCenter.getUserDistinctId();
    }

    public static void logTGA(String event, String param) {
        if (TextUtils.isEmpty(event)) return;

        JSONObject jsonObject = null;
        // A null or malformed param string is replaced by an empty JSONObject, so the event is
        // still sent.
        try {
            jsonObject = new JSONObject(param);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }
        CaltaNixCenter.sendEvent(event, jsonObject);
    }

    public static void setTGANormal(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            JSONObject jsonObject = new JSONObject();
            // An empty value sends an empty property object to CaltaNix, but Firebase still
            // receives the key with that empty value.
            if (!TextUtils.isEmpty(value)) {
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            CaltaNixCenter.userPropertySet(jsonObject);
            FirebaseBridge.setUserProperty(key, value);
        }
    }

    /**
     * The set-once rule applies only on the CaltaNix side; Firebase overwrites the property
     * each time.
     */
    public static void setTGAOnce(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(value)) {
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            CaltaNixCenter.userPropertySetOnce(jsonObject);
            FirebaseBridge.setUserProperty(key, value);
        }

    }

    /**
     * Passes the number to CaltaNixCenter.userPropertyAdd, while Firebase gets only
     * String.valueOf(value) as a plain property value. A null value therefore reaches Firebase as
     * the text "null".
     */
    public static void setTGAAdd(String key, Number value) {
        if (!TextUtils.isEmpty(key)) {
            JSONObject json = new JSONObject();
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CaltaNixCenter.userPropertyAdd(json);
            FirebaseBridge.setUserProperty(key, String.valueOf(value));
        }
    }

    public static void logFacebook(String event, Bundle param) {
        // An empty event name is dropped, and a null Bundle is replaced with an empty one.
        if (TextUtils.isEmpty(event)) return;
        FacebookBridge.logEvent(event, param == null ? new Bundle() : param);
    }

    public static void logFirebase(String event, Bundle param) {
        if (!TextUtils.isEmpty(event)) {
            FirebaseBridge.logEvent(event, param == null ? new Bundle() : param);
        }
    }

    public static void Send2TGA(String event, String param) {
        AnalyticsCenter.logTGA(event, param);
    }
}
