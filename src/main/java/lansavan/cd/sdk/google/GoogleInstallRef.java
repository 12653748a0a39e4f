/*
 * Fetches the Play install referrer and caches it. init loads the stored value and opens a
 * referrer connection only when that value is the string "empty". The connection callback turns
 * the referrer details into JSON, keeps it in mBuffer, stores it under "kGSRef" and passes it to
 * analytics, so later inits skip the query.
 */
package lansavan.cd.sdk.google;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashMap;
import java.util.Map;

import lansavan.cd.sdk.analytics.AnalyticsCenter;
import lansavan.cd.sdk.persistence.PersistenceCenter;

public class GoogleInstallRef {

    /**
     * Holds the referrer JSON once built, or else whatever value init last read from persistence.
     */
    private static String mBuffer;

    public static void init(Context context) {
        mBuffer = PersistenceCenter.getString(context, "kGSRef");
        // Any other stored value skips the connection.
        if(mBuffer.equals("empty")) connectGPlay(context);
    }

    private static void connectGPlay(final Context context) {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only an OK response is handled; other codes store nothing, so the next init
                // retries. The connection is ended in every case.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // The details are read from the connected client, which is why this
                            // runs only after an OK setup response.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                            // An empty referrer is neither cached nor sent, so a later init
                            // queries again.
                            if (!TextUtils.isEmpty(referrerUrl)) {
                                // Every value is stored as a string: a click time of 1234 seconds
                                // becomes "1234" and a false instant flag becomes "false".
                                Map<String, Object> map = new HashMap<>();
                                map.put("url", referrerUrl);
                                map.put("clickT", String.valueOf(referrerClickTime));
                                map.put("appInstallT", String.valueOf(appInstallTime));
                                map.put("instantExper", String.valueOf(instantExperienceLaunched));
                                String refStr = JSON.toJSONString(map);
                                mBuffer = refStr;
                                // Storing the JSON under kGSRef means the next init no longer
                                // reads "empty", so it does not reconnect.
                                PersistenceCenter.setString(context, "kGSRef", refStr);
                                AnalyticsCenter.setTGAOnce("u_install_google_referrer", refStr);
                            }
                        } catch (RemoteException e) {
                            // A RemoteException leaves mBuffer and the stored value unchanged, so
                            // the next init queries again.
                            e.printStackTrace();
                        }
                        break;
                }
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

}
