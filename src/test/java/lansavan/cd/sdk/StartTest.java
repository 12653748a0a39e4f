package lansavan.cd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends SdkTestBase {
    @Test
    public void startsTheGameScreen() throws Exception {
        assertTrue(activity != null && sdk.getUnityActivity() == activity);
        sdk.onLowMemory();
        assertEquals(1, sent("OnApplicationReceiveMemoryWarning").size());
    }
}
