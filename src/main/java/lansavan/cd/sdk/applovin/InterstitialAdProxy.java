/*
 * Drives a MAX interstitial and forwards its load, display and failure events to an IAdState
 * listener. init creates the ad and must come before loadAd(Context), which has no isActive()
 * check. Closing the ad or failing to show it triggers the next load, and a failed load schedules
 * a retry with a growing delay. The ad reference is static, so every instance shares the ad made
 * by the latest init, and hide() destroys it for all of them. Only the first loadAd(Context) in
 * the process fetches an Amazon bid and hands it to MAX.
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
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

public class InterstitialAdProxy extends AdBase implements MaxAdListener {

    /**
     * Static, so it is shared by all instances. It is null before init and after hide().
     */
    private static MaxInterstitialAd mInterstitialAd;
    /**
     * Static and cleared on the first loadAd(Context), so only that one call requests an Amazon
     * bid.
     */
    private static boolean isFirstLoad = true;

    public InterstitialAdProxy() {
    }

    public void addMaxAdRevenueListener(MaxAdRevenueListener maxAdRevenueListener) {
        if (null != mInterstitialAd) {
            mInterstitialAd.setRevenueListener(maxAdRevenueListener);
        }
    }

    /**
     * Replaces the shared ad with a new one for the fixed unit id and makes this instance its
     * listener.
     */
    public void init(Activity activity, IAdState adStateListener) {
        mInterstitialAd = new MaxInterstitialAd( "MAX_INTERSTITIAL_AD_UNIT_ID", activity );
        mInterstitialAd.setListener(this);
        mAdStateListener = adStateListener;
    }

    public void loadAd() {
        if (isActive()) {
            mInterstitialAd.loadAd();
        }
    }

    /**
     * After the first call, this goes straight to a plain MAX load with no bid.
     */
    public void loadAd(Context context) {
        if (isFirstLoad) {
            isFirstLoad = false;
            DTBAdSize.DTBInterstitialAdSize sizes = new DTBAdSize.DTBInterstitialAdSize("AMAZON_INTERSTITIAL_SLOT_ID");
            final DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(sizes);
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    mInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    mInterstitialAd.loadAd();
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    mInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mInterstitialAd.loadAd();
                }
            });
        } else {
            mInterstitialAd.loadAd();
        }
    }

    /**
     * Returns false before init or after hide(). Otherwise MAX reports whether an ad is loaded.
     */
    public boolean isReady(){
        if (isActive()) {
            return mInterstitialAd.isReady();
        } else {
            return false;
        }
    }

    /**
     * AD_PLAY_TRIGGER is reported right after showAd, whether or not an ad was ready. The actual
     * outcome arrives later through onAdDisplayed or onAdDisplayFailed.
     */
    public void show() {
        if (isActive()) {
            mInterstitialAd.showAd();
            mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_TRIGGER, IAdState.AdType.AD_INTERSTITIAL);
        }
    }

    public void hide() {
        if (isActive()) {
            // destroy() releases the ad and the reference is dropped, so isActive() is false
            // afterwards.
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
    }

    protected boolean isActive() {
        return null != mInterstitialAd;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Resetting the counter makes the next failure streak start again at a 2 s delay.
        mRetryAttempt = 0;
        mAdStateListener.onAdLoadResult(ad, IAdState.AdLoadState.AD_LOAD_SUCCESS, IAdState.AdType.AD_INTERSTITIAL);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_SUCCESS, IAdState.AdType.AD_INTERSTITIAL);
    }

    /**
     * The reload goes through the plain loadAd, so it carries no Amazon bid and does nothing once
     * hide() has dropped the ad.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        // Interstitial ad is hidden. Pre-load the next ad
        loadAd();
    }

    /**
     * The replacement load starts before the listener hears about the failure.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Interstitial ad failed to display. Load the next ad
        loadAd();
        mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_FAILED, IAdState.AdType.AD_INTERSTITIAL);
        mAdStateListener.onAdPlayFailedInfo(IAdState.AdType.AD_INTERSTITIAL, ad.getAdUnitId(), error.getCode(), error.getMessage(),
                error.getAdLoadFailureInfo(), error.getMediatedNetworkErrorCode(), error.getMediatedNetworkErrorMessage());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    /**
     * With the pre-increment, failure 1 waits 2 s, failure 3 waits 8 s, and failure 6 or later
     * waits 64 s. onAdLoaded resets the counter.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        // Interstitial ad failed to load
        // Retry with exponentially higher delays up to a maximum delay of 64 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, ++mRetryAttempt)));

        // A Handler built with no arguments posts to the looper of the callback's thread. Because
        // the retry calls loadAd(), it silently stops if the ad was destroyed in the meantime.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadAd();
            }
        }, delayMillis);
        // A failed load reports a null ad and then the detailed MAX error fields.
        mAdStateListener.onAdLoadResult(null, IAdState.AdLoadState.AD_LOAD_FAILED, IAdState.AdType.AD_INTERSTITIAL);
        mAdStateListener.onAdLoadFailedInfo(IAdState.AdType.AD_INTERSTITIAL, adUnitId, error.getCode(), error.getMessage(),
                error.getAdLoadFailureInfo(), error.getMediatedNetworkErrorCode(), error.getMediatedNetworkErrorMessage());
    }
}
