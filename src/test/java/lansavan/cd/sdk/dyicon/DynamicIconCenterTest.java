/*
 * Checks that switching the app icon enables one launcher alias and disables the old one. After
 * each call the test asks the package manager which activity answers the launcher intent.
 */
package lansavan.cd.sdk.dyicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;

import lansavan.cd.sdk.SdkTestBase;

public class DynamicIconCenterTest extends SdkTestBase {
    private String launcher() {
        // Queries this package's MAIN/LAUNCHER activities and takes the first match, so the answer
        // is whichever alias is enabled at that moment.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        return activity.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
    }

    @Test
    public void changeIconSwitchesTheEnabledAlias() {
        PackageManager pm = activity.getPackageManager();
        assertEquals("com.unity3d.player.IconAlias0", launcher());
        assertTrue(sdk.ChangeIcon(1));
        assertEquals("com.unity3d.player.IconAlias1", launcher());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, "com.unity3d.player.IconAlias0")));
        // Indices 2 and -1 both answer false and leave IconAlias1 enabled, so an index the SDK
        // rejects changes nothing.
        assertFalse(sdk.ChangeIcon(2));
        assertFalse(sdk.ChangeIcon(-1));
        assertEquals("com.unity3d.player.IconAlias1", launcher());
    }
}
