/*
 * Wraps one named preference file with a chainable writer. put stages strings on a single reused
 * editor, and nothing is stored until apply runs. get reads the stored values directly.
 */
package lansavan.cd.sdk.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferencesUtils {
    private SharedPreferences preferences;
    /**
     * Created lazily and reused, so staged puts accumulate until apply.
     */
    private  SharedPreferences.Editor editor = null;
    /**
     * context 上下文
     * spName sp 文件名称 建议加上包名，防止重名
     */
    public SharedPreferencesUtils(Context context, String spName) {
        preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public  SharedPreferencesUtils put(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putString(key, value);
        }
        return this;
    }

    public  SharedPreferencesUtils apply() {
        getEditor().apply();
        return this;
    }

    /**
     * An empty or null key returns defValue without reading the file.
     */
    public  String get(String key, String defValue) {
        String result = defValue;
        if (!TextUtils.isEmpty(key)) {
            result = preferences.getString(key, defValue);
        }
        return result;
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();

        }
        return editor;
    }
}
