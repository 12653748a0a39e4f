/*
 * Checks CaltaNixCenter before and after its publisher SDK installs. Until install, events wait in
 * a static buffer, no FPID is given, and lifecycle calls still run. Once the install listener
 * reports success, buffered events reach Adjust in the order sent, and later events skip the
 * buffer. The helpers read the buffer and init flag by reflection, search ShadowLog, and locate
 * entries in Adjust.kept; resetCaltaNix() clears both static values after each test.
 */
package lansavan.cd.sdk.caltanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import lansavan.cd.sdk.SdkTestBase;
import lansavan.cd.sdk.analytics.EventDefine;

public class CaltaNixJobsTest extends SdkTestBase {

    @SuppressWarnings("unchecked")
    private static List<EventDefine> buffer() throws Exception {
        Field f = CaltaNixCenter.class.getDeclaredField("mEventBuffer");
        f.setAccessible(true);
        return (List<EventDefine>) f.get(null);
    }

    private static void setInit(boolean value) throws Exception {
        Field f = CaltaNixCenter.class.getDeclaredField("mIsInit");
        f.setAccessible(true);
        f.set(null, value);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    private static boolean bufferHas(String eventName) throws Exception {
        for (EventDefine e : buffer()) {
            if (eventName.equals(e.CurEventName)) return true;
        }
        return false;
    }

    /**
     * Returns the index of the first Adjust.kept entry containing the token, or -1, so two indexes
     * can be compared for order.
     */
    private static int kept(String token) {
        for (int i = 0; i < Adjust.kept.size(); i++) {
            if (Adjust.kept.get(i).contains(token)) return i;
        }
        return -1;
    }

    @After
    public void resetCaltaNix() throws Exception {
        setInit(false);
        buffer().clear();
    }

    /** Job 20: install reports its error, events wait in the buffer, no fpid, lifecycle runs. */
    @Test
    public void publisherSdkWaitsWithoutInstall() throws Exception {
        assertTrue(logged("code=" + CGError.ConfigFileParsingfailure.getErrCode()));
        sdk.SendAnalyticsEvent("level_up", "{\"level\":3}");
        assertTrue(bufferHas("level_up"));
        assertTrue(TextUtils.isEmpty(sdk.GetFPID()));
        // The buffered event must survive a full pause, resume, stop and destroy.
        controller.pause().resume().pause().stop().destroy();
        idle();
        assertTrue(logged("onStop()") && logged("apiTestPrint"));
        assertTrue(bufferHas("level_up"));
    }

    /** Calls buffered before install are replayed, in order, once install succeeds. */
    @Test
    public void bufferedCallsReplayAfterInstall() throws Exception {
        Field f = CGSdk.class.getDeclaredField("installListener");
        f.setAccessible(true);
        // The listener is a static field of CGSdk, read by reflection so success can be reported
        // by hand below.
        CGSdk.OnInstallSdkListener listener = (CGSdk.OnInstallSdkListener) f.get(null);

        Adjust.kept.clear();
        sdk.SendAnalyticsEvent("u_t_t_24_3000", "{}");
        sdk.SendAnalyticsEvent("u_t_t_24_3600", "{}");
        assertEquals(-1, kept("d0dvk8"));
        assertTrue(bufferHas("u_t_t_24_3000") && bufferHas("u_t_t_24_3600"));

        listener.onSuccess();
        idle();
        // Both buffered events now reach Adjust.kept, the first one sent at the lower index.
        assertTrue(kept("d0dvk8") >= 0 && kept("d0dvk8") < kept("ihjnn7"));
        assertFalse(TextUtils.isEmpty(sdk.GetFPID()));
        int buffered = buffer().size();
        sdk.SendAnalyticsEvent("u_t_t_24_4200", "{}");
        // Sent after install, the event leaves the buffer size unchanged and reaches Adjust
        // directly.
        assertEquals(buffered, buffer().size());
        assertTrue(kept("qqmawg") >= 0);
    }
}
