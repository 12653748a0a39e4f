/*
 * Checks image and video sharing. A share call on an existing file opens a chooser for a send
 * intent with the file attached, and the result for its request code is reported to the game.
 * file() writes a small real PNG into the cache directory so the share finds an existing file.
 * shareSheet() checks the chooser, then feeds back RESULT_OK.
 */
package lansavan.cd.sdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import lansavan.cd.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ShareJobsTest extends SdkTestBase {
    private String file(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Makes a 4 by 4 bitmap compressed as PNG; the video test reuses these bytes under an
            // .mp4 name.
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** Checks the share sheet started for result, then plays the user coming back from it. */
    private void shareSheet(int requestCode, String type) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The result data is null, so the SDK must answer from the request code alone.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void shareImageAndVideoOpenTheShareSheet() throws Exception {
        sdk.shareImage(file("shot.png"));
        shareSheet(791, "image/*");
        // On OK, an image share answers an empty string while a video share answers 1.
        assertEquals(Arrays.asList(""), sent("OnSharePictureResult"));
        sdk.shareVideo(file("clip.mp4"));
        shareSheet(792, "video/*");
        assertEquals(Arrays.asList("1"), sent("OnShareVideoResult"));
    }

    @Test
    public void failuresAndOtherRequestCodes() {
        String missing = new File(activity.getCacheDir(), "none.png").getPath();
        sdk.shareImage(missing);
        sdk.shareVideo(missing);
        // A missing file starts no chooser and answers 0 straight away for both kinds.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("0"), sent("OnSharePictureResult"));
        assertEquals(Arrays.asList("0"), sent("OnShareVideoResult"));
        // 790 and 793 sit next to 791 and 792 but belong to neither share, so they add no result
        // messages.
        sdk.onActivityResult(790, Activity.RESULT_OK, null);
        sdk.onActivityResult(793, Activity.RESULT_OK, null);
        List<String> none = Arrays.asList("0");
        assertEquals(none, sent("OnSharePictureResult"));
        assertEquals(none, sent("OnShareVideoResult"));
    }
}
