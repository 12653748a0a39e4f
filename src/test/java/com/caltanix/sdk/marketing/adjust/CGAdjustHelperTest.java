/*
 * Checks that when the first-open flag is already saved, as on a later launch, the role id from a
 * user-info update still reaches the ad revenue report sent to Adjust.
 */
package com.caltanix.sdk.marketing.adjust;

import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.junit.Test;

import lansavan.cd.sdk.SdkTestBase;

public class CGAdjustHelperTest extends SdkTestBase {
    @Test
    public void adRevenueCarriesTheRoleOnALaterLaunch() {
        ContextConstantUtils.setCurrentActivity(activity);
        LocalStorageUtils.save(activity, "ADJUST_FIRST_OPEN_SEND", Boolean.TRUE);
        UserInfo user = new UserInfo();
        user.update("s1", "u1", "role-later-launch", "3", "0", false);
        CGAdjustHelper.getInstance().onUserInfoUpdate(user);

        CGAdjustHelper.getInstance().reportAdMaxRevenueToAdjust(0.01, "AppLovin", "unit", "placement");
        // The report is the newest entry in Adjust.kept.
        String revenue = Adjust.kept.get(Adjust.kept.size() - 1);
        assertTrue(revenue, revenue.contains("role_id=role-later-launch"));
    }
}
