/*
 * Thin wrapper over Android logging where isShow gates the info and test-error methods, while both
 * e overloads always log.
 */
package lansavan.cd.sdk.log;

import android.content.Context;
import android.util.Log;

import lansavan.cd.sdk.tools.Tools;

public class LogCenter {
    public static boolean isShow = true;

    public static String TAG = "UnitySDK-->";

    /**
     * Only switches logging off for non-debug builds; it never turns isShow back on.
     */
    public static void autoSetSwitch(Context context) {
        if(!Tools.isApkInDebug(context)) isShow = false;
    }

    public static void i(String tag, String content) {
        if (isShow) Log.i(tag, content);
    }

    public static void e(String tag, String content) {
        Log.e(tag, content);
    }

    public static void e(String content) {
        Log.e(TAG, content);
    }

    public static void eTest(String content) {
        if (isShow) Log.e("UnityDebugTest", content);
    }

    public static void eTest(String tag, String content) {
        if (isShow) Log.e(tag, content);
    }
}
