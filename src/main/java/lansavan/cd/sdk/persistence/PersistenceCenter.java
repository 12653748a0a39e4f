/*
 * Stores strings statically in one private preference file, which is looked up once and cached.
 * getString returns null for a null context or an empty key, and returns "empty" for a key that is
 * absent. setString rejects empty keys or values and writes asynchronously with apply.
 */
package lansavan.cd.sdk.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PersistenceCenter {
    /**
     * Once set, later calls use this cached instance whatever context they pass.
     */
    private static SharedPreferences curSharedPreferences = null;

    public static String getString(Context context, String key) {
        if ( null == context || TextUtils.isEmpty(key)) return null;
        SharedPreferences sharedPreferences = getTargetSharedPreference(context);
        if (null == sharedPreferences) return null;
        return sharedPreferences.getString(key, "empty");
    }

    public static boolean setString(Context context, String key, String value) {
        if (null == context || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return false;
        SharedPreferences sharedPreferences = getTargetSharedPreference(context);
        if (null == sharedPreferences) return false;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (null == editor) return false;
        editor.putString(key, value);
        editor.apply();
        return true;
    }

    private static SharedPreferences getTargetSharedPreference(Context cxt) {
        if (curSharedPreferences == null) {
            curSharedPreferences = cxt.getSharedPreferences("tf_tcgroup_default_data",
                    Context.MODE_PRIVATE);
        }
        return curSharedPreferences;
    }

}
