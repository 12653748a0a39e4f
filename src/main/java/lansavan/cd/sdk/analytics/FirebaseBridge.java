/*
 * Sets up Firebase Analytics and messaging and forwards events and user properties to them,
 * ignoring calls until init has created the analytics instance. init also requests the FCM token
 * and the app instance id asynchronously, and each is stored as a user property through
 * AnalyticsCenter when it arrives. The instance id is cached in a static field, and one listener
 * can wait for it until it arrives.
 */
package lansavan.cd.sdk.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import lansavan.cd.sdk.log.LogCenter;

public class FirebaseBridge {
    private static FirebaseAnalytics mFirebaseAnalytics;

    static void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAppInstanceIdTask();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token request is only logged, and no property is set.
                        if (!task.isSuccessful()) {
                            LogCenter.eTest("Fetching FCM registration token failed");
                            return;
                        }
                        String token = task.getResult();
                        LogCenter.eTest("FcmToken: " + token);
                        if (!TextUtils.isEmpty(token)) {
                            AnalyticsCenter.setTGANormal("u_firebase_regis_token", token);
                        }
                    }
                });
    }

    static void logEvent(String key, Bundle params) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(key, params);
        }
    }

    static void setUserProperty(String name, String value) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty(name, value);
        }
    }

    /**
     * Only one listener is kept, so a later call made before the id arrives replaces the earlier
     * listener.
     */
    private static IFirebaseListener FirebaseListener;

    static void getFirebaseAppInstanceId(IFirebaseListener listener) {
        // While the id is unknown the listener is stored, to be called when the request succeeds,
        // and a null listener clears any stored one. Once the id is cached, the listener is called
        // at once with it.
        if (TextUtils.isEmpty(FirebaseAppInstanceId) || listener == null) {
            FirebaseListener = listener;
        } else {
            listener.onFirebaseInstanceIdResult(FirebaseAppInstanceId);
        }
    }

    private static String FirebaseAppInstanceId;
    /**
     * Count of failed requests so far, used to allow a single retry.
     */
    private static int Retry;

    private static void firebaseAppInstanceIdTask() {
        // Does nothing once an id has been cached.
        if (TextUtils.isEmpty(FirebaseAppInstanceId)) {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.getAppInstanceId().addOnSuccessListener(firebaseAppId -> {
                    AnalyticsCenter.setTGANormal("u_firebase_instance_id", firebaseAppId);
                    FirebaseAppInstanceId = firebaseAppId;
                    // The stored listener is read after the id is cached, so a listener passed in
                    // after this point is called directly by getFirebaseAppInstanceId instead.
                    IFirebaseListener listener = FirebaseListener;
                    if (listener != null) {
                        listener.onFirebaseInstanceIdResult(firebaseAppId);
                    }

                    LogCenter.eTest("get firebaseAppInstanceId: " + firebaseAppId);
                }).addOnFailureListener(e -> {
                    LogCenter.eTest("get firebaseAppInstanceId failed: " + e.getMessage());
                    // Retry once after the first failure
                    if (Retry++ == 0) {
                        firebaseAppInstanceIdTask();
                    }
                });
            }

        }
    }
}
