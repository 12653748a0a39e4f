/*
 * Drives a MAX rewarded ad and forwards load, display, failure and reward events to an IAdState
 * listener. init fetches the ad object for a fixed unit id and must come before loadAd(Context),
 * which has no isActive() check. Closing the ad or failing to show it starts the next load, and a
 * failed load schedules a retry after a delay that doubles up to 64 s. The reward itself is
 * reported separately from display success. Only the first loadAd(Context) in the process attaches
 * an Amazon video bid before the MAX load.
 */
package lansavan.cd.sdk.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

public class RewardAdProxy extends AdBase implements MaxRewardedAdListener {

    /**
     * Per-instance reference, unlike the static interstitial. It is null before init and after
     * hide().
     */
    private MaxRewardedAd mRewardedAd;
    /**
     * Static even though the ad field is not, so only the first loadAd(Context) across all
     * instances requests a bid.
     */
    private static boolean isFirstLoad = true;

    public RewardAdProxy() {
    }

    public void addMaxAdRevenueListener(MaxAdRevenueListener maxAdRevenueListener) {
        if (mRewardedAd != null) {
            mRewardedAd.setRevenueListener(maxAdRevenueListener);
        }
    }

    public void init(Activity activity, IAdState adStateListener) {
        // MAX returns its rewarded ad for this unit id. Registering this instance as listener
        // routes every callback below here.
        mRewardedAd = MaxRewardedAd.getInstance("MAX_REWARDED_AD_UNIT_ID", activity );
        mRewardedAd.setListener( this );
        mAdStateListener = adStateListener;
    }

    public void loadAd() {
        if (isActive()) {
            mRewardedAd.loadAd();
        }
    }

    public void loadAd(Context context) {
        if (isFirstLoad) {
            isFirstLoad = false;
            DTBAdRequest adLoaderFullscreen = new DTBAdRequest();
            // The bid asks for a 320 by 480 video slot. Whichever way it resolves, the MAX load
            // follows.
            adLoaderFullscreen.setSizes(new DTBAdSize.DTBVideo(320, 480, "AMAZON_REWARDED_SLOT_ID"));
            adLoaderFullscreen.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    mRewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                    mRewardedAd.loadAd();
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    mRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mRewardedAd.loadAd();
                }
            });
        } else {
            // Later calls skip the bid and load directly.
            mRewardedAd.loadAd();
        }
    }

    /**
     * Returns false before init or after hide(). Otherwise it defers to MAX readiness.
     */
    public boolean isReady(){
        if (isActive()) {
            return mRewardedAd.isReady();
        } else {
            return false;
        }
    }

    /**
     * Reports nothing itself. The outcome arrives through onAdDisplayed, onAdDisplayFailed and
     * onUserRewarded.
     */
    public void show() {
        if (isActive()) {
            mRewardedAd.showAd();
        }
    }

    public void hide() {
        if (isActive()) {
            // The reference is dropped after destroy(), so isActive() and the loads no longer see
            // the destroyed object.
            mRewardedAd.destroy();
            mRewardedAd = null;
        }
    }

    protected boolean isActive() {
        return null != mRewardedAd;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Resetting the counter makes the next failure streak start over at a 2 s delay.
        mRetryAttempt = 0;
        mAdStateListener.onAdLoadResult(ad, IAdState.AdLoadState.AD_LOAD_SUCCESS, IAdState.AdType.AD_REWARD_VIDEO);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_SUCCESS, IAdState.AdType.AD_REWARD_VIDEO);
    }

    /**
     * Uses the plain loadAd, so the preload has no Amazon bid and is skipped once hide() has
     * cleared the ad.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        // Rewarded ad is hidden. Pre-load the next ad
        loadAd();
    }

    /**
     * As with the interstitial, a display failure starts a new load.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Rewarded ad failed to display. Load the next ad
        loadAd();
        // The next load has already been started when the listener is told about the failure.
        mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_FAILED, IAdState.AdType.AD_REWARD_VIDEO);
        mAdStateListener.onAdPlayFailedInfo(IAdState.AdType.AD_REWARD_VIDEO, ad.getAdUnitId(), error.getCode(), error.getMessage(),
                error.getAdLoadFailureInfo(), error.getMediatedNetworkErrorCode(), error.getMediatedNetworkErrorMessage());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    /**
     * Delay example: the first failure raises the counter to 1, giving 2 s. The fifth gives 32 s,
     * and the sixth and every later one give 64 s.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        // Rewarded ad failed to load
        // Retry with exponentially higher delays up to a maximum delay of 64 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, ++mRetryAttempt)));

        // The Runnable calls loadAd(), which does nothing if hide() cleared the ad before the
        // delay ran out.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadAd();
            }
        }, delayMillis);
        // A failed load reports a null ad, then the MAX error code, message and mediated network
        // details.
        mAdStateListener.onAdLoadResult(null, IAdState.AdLoadState.AD_LOAD_FAILED, IAdState.AdType.AD_REWARD_VIDEO);
        mAdStateListener.onAdLoadFailedInfo(IAdState.AdType.AD_REWARD_VIDEO, adUnitId, error.getCode(), error.getMessage(),
                error.getAdLoadFailureInfo(), error.getMediatedNetworkErrorCode(), error.getMediatedNetworkErrorMessage());
    }

    /**
     * AD_PLAY_REWARD_GOT is a separate event from the AD_PLAY_SUCCESS sent on display, so a
     * listener can tell a shown ad from an earned reward.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Rewarded ad was displayed and user should receive the reward
        mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_REWARD_GOT, IAdState.AdType.AD_REWARD_VIDEO);
    }

    /**
     * Video start and completion are not forwarded. Only onUserRewarded signals the reward.
     */
    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd) {
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd) {
    }
}
