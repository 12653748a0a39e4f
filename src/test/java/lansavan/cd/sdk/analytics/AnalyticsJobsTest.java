/*
 * Checks how SDKManager's analytics calls reach Firebase and the buffer CaltaNixCenter keeps while
 * its SDK is not installed, and how Tools turns JSON text into typed Bundle values.
 */
package lansavan.cd.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import lansavan.cd.sdk.SdkTestBase;
import lansavan.cd.sdk.caltanix.CaltaNixCenter;
import lansavan.cd.sdk.tools.Tools;

import org.junit.Test;

public class AnalyticsJobsTest extends SdkTestBase {
    private FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(activity);
    }

    /** The last call CaltaNixCenter keeps while its SDK is not installed. */
    private EventDefine lastBuffered() throws Exception {
        Field buffer = CaltaNixCenter.class.getDeclaredField("mEventBuffer");
        buffer.setAccessible(true);
        // The field is static, so it is read with a null target; an empty buffer makes the get
        // below throw.
        List<?> events = (List<?>) buffer.get(null);
        return (EventDefine) events.get(events.size() - 1);
    }

    @Test
    public void eventsExceptionsAndPropertiesReachTheSinks() throws Exception {
        String instanceId = firebase().getAppInstanceId().getResult();
        // Starting the game screen stores the Firebase app instance id as the user property faid.
        assertEquals(instanceId, firebase().userProperties.get("faid"));

        sdk.SendAnalyticsEvent("level_up", "{\"level\":3,\"name\":\"cave\"}");
        Pair<String, Bundle> event = firebase().events.get(firebase().events.size() - 1);
        assertEquals("level_up", event.first);
        assertEquals(3, event.second.getInt("level"));
        assertEquals("cave", event.second.getString("name"));
        assertEquals("level_up", lastBuffered().CurEventName);
        assertEquals(3, lastBuffered().CurEventValue.getInt("level"));

        int firebaseEvents = firebase().events.size();
        // Text that is not JSON sends no Firebase event but is still buffered, with an empty
        // value.
        sdk.SendException("NullReference", "not json");
        assertEquals(firebaseEvents, firebase().events.size());
        assertEquals("NullReference", lastBuffered().CurEventName);
        assertEquals(0, lastBuffered().CurEventValue.length());

        Map<String, String> props = firebase().userProperties;
        // The third argument picks the kind: 0 sets, 1 adds the number 7, 2 sets once; each also
        // sets the Firebase property as text.
        sdk.SendProperty("u_stage", "cave", 0);
        assertEquals("cave", props.get("u_stage"));
        assertEquals(EventDefine.EventType.PROPERTY_SET, lastBuffered().CurEventType);
        sdk.SendProperty("u_gold", "7", 1);
        assertEquals("7", props.get("u_gold"));
        assertEquals(EventDefine.EventType.PROPERTY_ADD, lastBuffered().CurEventType);
        assertEquals(7, lastBuffered().CurEventValue.getInt("u_gold"));
        sdk.SendProperty("u_first", "x", 2);
        assertEquals("x", props.get("u_first"));
        assertEquals(EventDefine.EventType.PROPERTY_SETONCE, lastBuffered().CurEventType);
    }

    @Test
    public void jsonBecomesTypedBundleValues() {
        // 12345678901 is above the int range (2147483647), so it becomes a long; booleans and
        // nested objects become text, and null keys are dropped.
        Bundle b = Tools.jsonString2Bundle(
                "{\"i\":1,\"l\":12345678901,\"d\":1.5,\"s\":\"x\",\"t\":true,\"n\":null,\"o\":{\"a\":1}}");
        assertEquals(1, b.getInt("i"));
        assertEquals(12345678901L, b.getLong("l"));
        assertEquals(1.5, b.getDouble("d"), 0);
        assertEquals("x", b.getString("s"));
        assertEquals("true", b.getString("t"));
        assertFalse(b.containsKey("n"));
        assertEquals("{\"a\":1}", b.getString("o"));
        // Empty text gives null, while text that does not parse gives an empty Bundle.
        assertNull(Tools.jsonString2Bundle(""));
        assertTrue(Tools.jsonString2Bundle("not json").isEmpty());
    }
}
