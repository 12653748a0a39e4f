// Stand-in for what the AppLovin MAX SDK's interstitial and rewarded ads share. A load answers
// onAdLoaded (or onAdLoadFailed) on the main looper, and the ad is ready after it. A show of a ready
// ad uses it up and answers onAdDisplayed, revenue paid, for a rewarded ad onUserRewarded, then
// onAdHidden; a show with no ad ready answers onAdDisplayFailed. A destroyed ad loads and shows no
// more.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

abstract class FullscreenAd {
    private final StandInAd mAd;
    MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private boolean mReady;
    private boolean mDestroyed;

    FullscreenAd(MaxAdFormat format, String adUnitId) {
        mAd = new StandInAd(format, adUnitId);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.d("AppLovinSdk", mAd.getAdUnitId() + ": " + key + " = " + value);
    }

    public void loadAd() {
        if (mDestroyed) {
            return;
        }
        final MaxError error = StandInAd.nextLoadError();
        post(() -> {
            mReady = error == null;
            if (mReady) {
                mListener.onAdLoaded(mAd);
            } else {
                mListener.onAdLoadFailed(mAd.getAdUnitId(), error);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd() {
        if (mDestroyed) {
            return;
        }
        if (!mReady) {
            post(() -> mListener.onAdDisplayFailed(mAd, new MaxError(-1, "No ad is ready to show")));
            return;
        }
        mReady = false;
        // All callbacks run in one post here, so onAdHidden follows at once; in the real SDK it
        // comes only when the user closes the ad.
        post(() -> {
            mListener.onAdDisplayed(mAd);
            if (mRevenueListener != null) {
                mRevenueListener.onAdRevenuePaid(mAd);
            }
            if (mListener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) mListener).onUserRewarded(mAd, new MaxReward() { });
            }
            mListener.onAdHidden(mAd);
        });
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
