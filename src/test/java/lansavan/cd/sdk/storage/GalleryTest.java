/*
 * Checks saving pictures and videos to the media store, writing base64 files, setting the
 * wallpaper, and the storage-permission route to the settings screen. The content resolver fake is
 * given output streams for the entries the saves will insert. The saves report from their own
 * thread, so awaitSent polls for each answer. WallpaperShadow stands in for the wallpaper service
 * and keeps the last stream it receives in a static field, which the test clears before use.
 */
package lansavan.cd.sdk.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import lansavan.cd.sdk.SdkTestBase;
import lansavan.cd.sdk.video.VideoCenterTest;

@Config(shadows = GalleryTest.WallpaperShadow.class)
public class GalleryTest extends SdkTestBase {
    /** Robolectric 4.18.1's own WallpaperManager shadow needs an SDK 36 class, so this one keeps the stream. */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static so the test can read what was set; it holds the last stream's bytes until it is
         * reset.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies the stream one byte at a time until read returns -1.
            for (int b; (b = data.read()) != -1; ) {
                bytes.write(b);
            }
            wallpaper = bytes.toByteArray();
            return 1;
        }
    }

    /** Saves answer from their own thread; this waits up to 10 s for the count-th answer. */
    private void awaitSent(String method, int count) throws InterruptedException {
        // Runs at most 100 rounds of pending work. It returns early once count answers are in;
        // otherwise it just stops and leaves the next assertion to fail.
        for (int i = 0; i < 100 && sent(method).size() < count; i++) {
            idle();
        }
    }

    @Test
    public void savesToTheGalleryAndSetsTheWallpaper() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // An 8 by 8 PNG from the video test's helper serves as the picture.
        byte[] png = VideoCenterTest.png(8, 8, 0x336699);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Robolectric numbers the entries this resolver inserts 1, 2, ...
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image);
        // Must come after the stream is registered, since this save writes to entry 1.
        sdk.SavePicture(png);
        awaitSent("OnSaveToPhotoAlbumResultMessage", 1);
        // A picture save that succeeds answers 1.
        assertEquals("[1]", sent("OnSaveToPhotoAlbumResultMessage").toString());
        assertArrayEquals(png, image.toByteArray());
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The video becomes entry 2, the resolver's second insert.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "2"), saved);
        sdk.SaveVideo(video.getPath());
        awaitSent("OnSaveVideoToAlbumResultMessage", 1);
        sdk.SaveVideo(video.getPath() + ".missing");
        awaitSent("OnSaveVideoToAlbumResultMessage", 2);
        // The existing video answers an empty string and the missing one answers 2, in that order.
        assertEquals("[, 2]", sent("OnSaveVideoToAlbumResultMessage").toString());
        assertArrayEquals(new byte[] {1, 2, 3}, saved.toByteArray());
        // The insert uses the file's own name as its display name.
        assertEquals(video.getName(), resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        WallpaperShadow.wallpaper = null;
        File picture = File.createTempFile("wall", ".png");
        Files.write(picture.toPath(), png);
        File text = File.createTempFile("note", ".txt");
        // WriteFile decodes the base64 and writes the bytes; this text file is not an image, which
        // the wallpaper check below relies on.
        assertTrue(sdk.WriteFile(text.getPath(), Base64.encodeToString("not an image".getBytes(), Base64.DEFAULT)));
        assertEquals("not an image", new String(Files.readAllBytes(text.toPath())));
        // Text that isn't base64 writes nothing and answers false.
        assertFalse(sdk.WriteFile(text.getPath(), "not base64!"));
        assertEquals("not an image", new String(Files.readAllBytes(text.toPath())));
        // A file that does not decode as an image answers false, and the wallpaper stream never
        // receives anything.
        assertFalse(sdk.SetWallPaper(text.getPath()));
        assertNull(WallpaperShadow.wallpaper);
        assertTrue(sdk.SetWallPaper(picture.getPath()));
        assertArrayEquals(png, WallpaperShadow.wallpaper);
    }

    @Test
    public void storagePermissionRefusedForGoodLeadsToSettings() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // While a rationale can still be shown, a denial is not final, so IsGoToSetting stays
        // false. Once the rationale is off, the same denial counts as refused for good.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(1, storage, denied);
        assertFalse(sdk.IsGoToSetting());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(1, storage, denied);
        assertTrue(sdk.IsGoToSetting());

        // Argument 1 opens nothing, while 2 opens this app's details page in system settings.
        sdk.GoToSetting(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        sdk.GoToSetting(2);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // The permission is granted while the screen is paused; after resume the flag reads false,
        // so it is checked again on resume.
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(storage);
        controller.resume();
        assertFalse(sdk.IsGoToSetting());
    }
}
