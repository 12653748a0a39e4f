/*
 * Caches the install attribution reported by the Adjust SDK on disk and sends its fields once to
 * analytics as user properties. init reads the cached string. When that string is empty or
 * "empty", it starts a background thread that polls Adjust until attribution is available. On
 * success it serializes the attribution with fastjson, stores it under TC_AdjustInfo and sends
 * each field through AnalyticsCenter.setTGAOnce. All state is held in static fields, so every
 * caller in the process shares it.
 */
package lansavan.cd.sdk.caltanix;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.alibaba.fastjson.JSON;

import lansavan.cd.sdk.analytics.AnalyticsCenter;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.persistence.PersistenceCenter;

public class AdjustController {

	/**
	 * Serialized attribution, either loaded from disk or set after a successful poll.
	 */
	private static String mAdjustAttrStr;
	/**
	 * Number of polling attempts so far; it is static and never reset, so all polling threads in
	 * the process share one budget of five.
	 */
	private static int mCurTryCount;
	private static AdjustAttribution mAdjustAttribution;

	public AdjustController() {
	}

	public static void init(Context context) {
		mAdjustAttrStr = getDataFromDisk(context, "TC_AdjustInfo");
		if (TextUtils.isEmpty(mAdjustAttrStr) || mAdjustAttrStr.equals("empty")) {
			taskForGetAdJustAttr(context);
		}

	}

	private static AdjustAttribution getAdjustAttr() {
		return Adjust.getAttribution();
	}

	private static void taskForGetAdJustAttr(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The post-increment compares the old count, so counts 0 to 4 pass: five attempts
				// at most, with a 3 s sleep after each miss, about 15 s in total.
				while( mAdjustAttribution == null && mCurTryCount++ < 5) {
					LogCenter.eTest("Try get adjustInfo, count = " + mCurTryCount);
					mAdjustAttribution = getAdjustAttr();
					if (mAdjustAttribution == null) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						// The JSON is stored first, so a later init finds a non-empty cache and
						// does not poll again.
						mAdjustAttrStr = JSON.toJSONString(mAdjustAttribution);
						setData2Disk(context, "TC_AdjustInfo", mAdjustAttrStr);
						AnalyticsCenter.setTGAOnce("install_adgroup", mAdjustAttribution.adgroup);
						AnalyticsCenter.setTGAOnce("install_adid", mAdjustAttribution.adid);
						AnalyticsCenter.setTGAOnce("install_campaign", mAdjustAttribution.campaign);
						AnalyticsCenter.setTGAOnce("install_clickLabel", mAdjustAttribution.clickLabel);
						AnalyticsCenter.setTGAOnce("install_costCurrency", mAdjustAttribution.costCurrency);
						AnalyticsCenter.setTGAOnce("install_costType", mAdjustAttribution.costType);
						AnalyticsCenter.setTGAOnce("install_creative", mAdjustAttribution.creative);
						AnalyticsCenter.setTGAOnce("u_fb_install_referrer", mAdjustAttribution.fbInstallReferrer);
						AnalyticsCenter.setTGAOnce("install_network", mAdjustAttribution.network);
						AnalyticsCenter.setTGAOnce("install_trackerName", mAdjustAttribution.trackerName);
						AnalyticsCenter.setTGAOnce("install_trackerToken", mAdjustAttribution.trackerToken);
						// costAmount is an object that may be null; it is converted to a string
						// only when present.
						AnalyticsCenter.setTGAOnce("install_costAmount",
								mAdjustAttribution.costAmount == null ? null : mAdjustAttribution.costAmount.toString());
						break;
					}
				}
			}
		}).start();
	}

	private static String getDataFromDisk(Context context, String key) {
		return PersistenceCenter.getString(context, "TC_AdjustInfo");
	}

	private static void setData2Disk(Context context, String key, String value) {
		PersistenceCenter.setString(context, key, value);
	}

}
