/*
 * Reads the launching activity's intent and keeps its extras for later string lookups.
 * getIntentInfo must first run with needbundle true; before that, or when the intent has no
 * extras, every lookup returns an empty string.
 */
package lansavan.cd.sdk.intent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import lansavan.cd.sdk.log.LogCenter;

public class IntentCenter {

    private int mLaunchType = -1;
    private String mLaunchContent;
    private Bundle mLaunchExtraBundles;
    private String mFacebookReceiveOriginalData;
    private String mFacebookReceiveBuffer;

    public String getFbReceiveBuffer() {
        return mFacebookReceiveBuffer;
    }

    public String getFbReceiveOriData() {
        return mFacebookReceiveOriginalData;
    }

    public int getLaunchType() {
        return mLaunchType;
    }

    public String getLaunchContent() {
        return mLaunchContent;
    }

    /**
     * Exceptions are logged through LogCenter.e, which ignores the debug switch, and leave any
     * earlier bundle in place.
     */
    public void getIntentInfo(Activity activity, boolean needbundle) {
        try {
            Intent intent = activity.getIntent();
            if (intent == null) {
                return;
            }
            if (needbundle) {
                mLaunchExtraBundles = intent.getExtras();
            } else {
                intent.getExtras();
            }
        } catch (Exception e) {
            LogCenter.e(e.getMessage());
        }
    }

    /**
     * A null bundle, a missing key and an empty value all yield "", so callers cannot tell them
     * apart.
     */
    public String getStringDataFromLaunchBundle(String key) {
        if (mLaunchExtraBundles != null) {
            String value = mLaunchExtraBundles.getString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }
}
