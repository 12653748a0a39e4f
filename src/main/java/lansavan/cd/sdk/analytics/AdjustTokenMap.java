/*
 * Returns an event token for an event key from a fixed table. The table is built into a static map
 * on the first call and reused on every later call.
 */
package lansavan.cd.sdk.analytics;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AdjustTokenMap {
    /**
     * Null until the first getEventToken call fills it. No code changes the entries afterwards.
     */
    private static Map<String, String> TokenMap;

    public static String getEventToken(String key) {
        if (TokenMap == null) {
            TokenMap = new HashMap<String, String>();
            TokenMap.put("u_t_t_24_3000", "d0dvk8");
            TokenMap.put("u_t_t_24_3600", "ihjnn7");
            TokenMap.put("u_t_t_24_4200", "qqmawg");
            TokenMap.put("u_t_t_48_3600", "6xtlcq");
            TokenMap.put("u_t_t_48_4800", "46euy9");
            TokenMap.put("u_t_t_48_6000", "xhp8dp");
            TokenMap.put("u_t_t_168_4800", "hbnd5t");
            TokenMap.put("u_t_t_168_6000", "1fmcsp");


            TokenMap.put("u_pt_t_24_1800", "9ntv6r");
            TokenMap.put("u_pt_t_24_2400", "vsn2jb");
            TokenMap.put("u_pt_t_24_3000", "nnhphu");
            TokenMap.put("u_pt_t_48_3000", "ua3h3i");
            TokenMap.put("u_pt_t_48_4200", "i35tiw");
            TokenMap.put("u_pt_t_168_4200", "4k0bia");


            TokenMap.put("u_c_t_24_3", "4829rc");
            TokenMap.put("u_c_t_24_4", "dh0evg");
            TokenMap.put("u_c_t_48_4", "ru3d1b");
            TokenMap.put("u_c_t_48_5", "gnlr85");
            TokenMap.put("u_c_t_168_5", "ynlrw0");


            TokenMap.put("u_b_t_24_60", "quyn43");
            TokenMap.put("u_b_t_24_80", "xpb7dv");
            TokenMap.put("u_b_t_24_120", "wvjelj");
            TokenMap.put("u_b_t_48_100", "fwnjt5");
            TokenMap.put("u_b_t_48_140", "p7ahto");
            TokenMap.put("u_b_t_168_140", "gmiqj7");


            TokenMap.put("u_ai_t_24_3", "r8ds7l");
            TokenMap.put("u_ai_t_24_4", "afwyw5");
            TokenMap.put("u_ai_t_24_5", "j84dy2");
            TokenMap.put("u_ai_t_48_5", "j41dsx");
            TokenMap.put("u_ai_t_48_7", "gcz5rl");
            TokenMap.put("u_ai_t_168_7", "fja8ru");
        }


        // A null or empty key returns null. Otherwise the exact key is tried first, then the key
        // with "_fba" appended, so "abc" would also match an entry stored as "abc_fba". A key that
        // matches neither returns null.
        if (!TextUtils.isEmpty(key)) {
            if (TokenMap.containsKey(key)) {
                return TokenMap.get(key);
            } else if (TokenMap.containsKey(key + "_fba")) {
                return TokenMap.get(key + "_fba");
            }
        }

        return null;
    }
}
