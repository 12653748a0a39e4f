// Stand-in for an ad that AppLovin MAX serves: the MaxAd its listeners get, with the format, the
// network name, the ad unit id and the revenue (a stand-in ad earns nothing). It comes from no DSP,
// creative or waterfall test, so those are null.
// Test switch: set failNextLoad to make the next loadAd of any MAX ad answer onAdLoadFailed with a
// no-fill error.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

public class StandInAd implements MaxAd {
    public static boolean failNextLoad;

    private final MaxAdFormat mFormat;
    private final String mAdUnitId;

    StandInAd(MaxAdFormat format, String adUnitId) {
        mFormat = format;
        mAdUnitId = adUnitId;
    }

    /** The error the next load answers (taking the test switch), or null when it fills. */
    static MaxError nextLoadError() {
        if (!failNextLoad) {
            return null;
        }
        failNextLoad = false;
        return new MaxError(204, "No fill");
    }

    @Override
    public MaxAdFormat getFormat() {
        return mFormat;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public String getNetworkName() {
        // This is always AppLovin here; the real MaxAd names whichever network served the ad.
        return "AppLovin";
    }

    @Override
    public double getRevenue() {
        return 0;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public String getDspName() {
        return null;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }
}
