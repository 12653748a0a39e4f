/*
 * Sets up the ThinkingData analytics SDK, reading its app id and server URL from string resources
 * that ResourcesHelper looks up by name.
 */
package lansavan.cd.sdk.analytics;

import android.content.Context;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.tools.ResourcesHelper;
import lansavan.cd.sdk.tools.Tools;

public class TGABridge {
    private static TDConfig mCGTDConfig;

    public static void init(Context context) {

        // Returns without any setup whenever Tools.isApkInDebug() is false. When setup runs, the
        // config is put in debug mode and SDK track logging is turned on.
        if (!Tools.isApkInDebug()) return;

        String appId = context.getResources().getString(ResourcesHelper.getStringId(context, "sdk_thinkingdata_key"));
        String tgaUrl = context.getResources().getString(ResourcesHelper.getStringId(context, "sdk_tga_url"));

        mCGTDConfig = TDConfig.getInstance(context, appId, tgaUrl);
        mCGTDConfig.setMode(TDConfig.ModeEnum.DEBUG);

        ThinkingAnalyticsSDK.sharedInstance(mCGTDConfig);
        ThinkingAnalyticsSDK.enableTrackLog(true);
        LogCenter.eTest("tga deviceId: " + ThinkingAnalyticsSDK.sharedInstance(mCGTDConfig).getDeviceId());
    }
}
