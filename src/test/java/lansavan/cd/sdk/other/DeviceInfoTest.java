/*
 * Checks the device and app facts the SDK reports against values planted in the framework fakes.
 * These cover memory, storage, screen density, versions, the signing certificate, installed
 * packages, identifiers, notification importance and the last touch point. Where a fake supplies
 * the number, the expected value is read from that fake instead of being fixed.
 */
package lansavan.cd.sdk.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.storage.StorageManager;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import lansavan.cd.sdk.SdkTestBase;

/**
 * xhdpi is a scale of 2, so GetPXByDP(10) must answer 20.
 */
@Config(qualifiers = "xhdpi")
public class DeviceInfoTest extends SdkTestBase {
    @Test
    public void reportsDeviceAndAppInfo() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        // 8L << 30 is 8 GiB of total memory; with this total and free amount, isLowDevice answers
        // false.
        memory.totalMem = 8L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(123456789L, sdk.GetFreeMemorySpace());
        assertFalse(sdk.isLowDevice());
        StorageStatsManager stats = (StorageStatsManager) activity.getSystemService(Context.STORAGE_STATS_SERVICE);
        // The expected total comes from the storage stats service for the default volume, so the
        // test follows whatever the fake reports.
        assertEquals(stats.getTotalBytes(StorageManager.UUID_DEFAULT), sdk.GetDeviceTotalBytes());
        assertTrue(sdk.GetDeviceTotalBytes() > 0);
        assertFalse(sdk.IsTablet());
        assertEquals(Build.VERSION.RELEASE, sdk.GetOSVersion());
        assertEquals(Build.VERSION.SDK_INT, sdk.GetOSIntVersion());
        assertEquals("1.0.0", sdk.GetAppVersion());
        assertEquals(1, sdk.GetAppVersionCode());
        assertEquals("1.0.0", sdk.GetSDKVersion());
        assertEquals(20, sdk.GetPXByDP(10));

        PackageManager pm = activity.getPackageManager();
        // Plants a single signature. The expected value is the MD5 of the string 0a0b as bytes,
        // printed as 32 lowercase hex digits; %032x puts back leading zeros that BigInteger would
        // drop.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        byte[] md5 = MessageDigest.getInstance("MD5").digest("0a0b".getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sdk.GetSignature());

        // IsHook turns true only once this package is installed, so its presence is one signal
        // IsHook checks.
        String xposed = "de.robv.android.xposed.installer";
        assertFalse(sdk.IsInstallApp(xposed));
        assertFalse(sdk.IsHook());
        PackageInfo hook = new PackageInfo();
        hook.packageName = xposed;
        shadowOf(pm).installPackage(hook);
        assertTrue(sdk.IsInstallApp(xposed));
        assertTrue(sdk.IsHook());

        assertFalse(sdk.GetGAID().isEmpty());
        assertFalse(sdk.GetUserId().isEmpty());
        JSONObject recommendation = JSON.parseObject(sdk.GetRecomentdation());
        // The recommendation JSON must reuse the GetUserId value as DistinctId, so both calls name
        // the same user.
        assertEquals(sdk.GetUserId(), recommendation.getString("DistinctId"));
        assertEquals("Android", recommendation.getString("OSType"));

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Push state follows notification importance: default answers true and none answers false.
        shadowOf(nm).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertTrue(sdk.GetPushState());
        shadowOf(nm).setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(sdk.GetPushState());

        // A touch at x 25, y 130 is reported as 250130, which matches x × 10000 + y.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 130, 0));
        assertEquals(250130, sdk.GetTouchPoint());
    }
}
