/*
 * Initializes the Facebook SDK and keeps one app events logger, through which events are
 * forwarded. Until init runs, logEvent drops events.
 */
package lansavan.cd.sdk.analytics;

import android.app.Application;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class FacebookBridge {
    private static AppEventsLogger mlogger;

    static void init(Application application) {
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
        // Repeated init calls reinitialize the SDK but keep the first logger.
        if (mlogger == null) {
            mlogger = AppEventsLogger.newLogger(application);
        }
    }

    static void logEvent(String key, Bundle params) {
        if (mlogger != null) {
            mlogger.logEvent(key, params);
        }
    }
}
