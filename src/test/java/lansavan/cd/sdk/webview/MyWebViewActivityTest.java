/*
 * Tests the SDK's web-view opener: an empty address starts nothing, while a real one launches
 * MyWebViewActivity, whose title, loaded page and close button are then checked.
 */
package lansavan.cd.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import lansavan.cd.sdk.SdkTestBase;

public class MyWebViewActivityTest extends SdkTestBase {
    @Test
    public void openWebViewShowsTitleAndPage() {
        sdk.OpenWebView("", "Nothing");
        assertNull(shadowOf(activity).getNextStartedActivity());
        sdk.OpenWebView("http://127.0.0.1/terms.html", "Terms");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric builds the page from the same intent the SDK started, so that intent alone
        // must carry the title and the address.
        MyWebViewActivity page = Robolectric.buildActivity(MyWebViewActivity.class, started).setup().get();
        assertEquals("Terms", ((TextView) page.findViewById(R.id.my_webview_title)).getText().toString());
        assertEquals("http://127.0.0.1/terms.html", shadowOf((WebView) page.findViewById(R.id.my_webview)).getLastLoadedUrl());
        // Clicking the close view must finish the activity.
        page.findViewById(R.id.my_webview_close).performClick();
        assertTrue(page.isFinishing());
    }
}
