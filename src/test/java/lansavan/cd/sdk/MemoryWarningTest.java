/*
 * Checks that onLowMemory and onTrimMemory on the game screen each send exactly one message to the
 * matching Unity method.
 */
package lansavan.cd.sdk;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import org.junit.Test;

public class MemoryWarningTest extends SdkTestBase {
    @Test
    public void memoryWarningsReachUnity() {
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, sent("OnApplicationReceiveMemoryWarning").size());
        assertEquals(1, sent("OnApplicationReceiveTrimMemory").size());
    }
}
