/*
 * Wraps one MAX banner view that sits at the bottom of the activity's content area and reports
 * load and display results to an IAdState listener. init must run first, because it builds the
 * adaptive banner view and attaches it, and most calls either check isActive() or use mAdView
 * directly. A load can be plain or carry an Amazon bid as a local extra. Either way, the view
 * stays hidden until the first ad arrives, and after that only show() and hide() change its
 * visibility and auto-refresh. A failed load schedules loadAd() again after a growing delay.
 */
package lansavan.cd.sdk.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.R;

import java.util.concurrent.TimeUnit;

import lansavan.cd.sdk.log.LogCenter;

public class BannerAdProxy extends AdBase implements MaxAdViewAdListener {

    /**
     * Created once in initWithAdaptiveBanner and null before that, which is what isActive() tests.
     */
    private MaxAdView mAdView;
    /**
     * Set to true at the first onAdLoaded and never cleared in this class. It decides whether a
     * load should still force the view hidden.
     */
    private boolean mIsReady;
    /**
     * Set to true only by initWithAdaptiveBanner. It makes getBannerHeight use the adaptive height
     * instead of the resource dimension.
     */
    private boolean mIsAdaptiveBanner;

    public BannerAdProxy() {
    }

    /**
     * Attached only when the view exists, so this must be called after init. An earlier call is
     * silently dropped.
     */
    public void addMaxAdRevenueListener(MaxAdRevenueListener maxAdRevenueListener) {
        if (mAdView != null) {
            mAdView.setRevenueListener(maxAdRevenueListener);
        }
    }

    /**
     * The listener is stored before the view is created and starts receiving callbacks.
     */
    public void init(Activity activity, IAdState adStateListener) {
        mAdStateListener = adStateListener;
        initWithAdaptiveBanner(activity);
    }

    /**
     * Plain MAX load with no Amazon bid, and a no-op before init. This is also the path the retry
     * timer uses.
     */
    public void loadAd() {
        if (isActive()) {

            mAdView.loadAd();
            // 先隐藏Banner，后续通过其他接口控制显示和隐藏
            if (!mIsReady) {
                hide();
            }
        }
    }

    /**
     * Requests an Amazon banner bid sized from the standard MAX banner format, then starts the MAX
     * load from whichever callback arrives.
     */
    public void loadAd(Context context) {
        AppLovinSdkUtils.Size size = MaxAdFormat.BANNER.getSize();
        final DTBAdSize bannerAdSize = new DTBAdSize(size.getWidth(), size.getHeight(), "AMAZON_BANNER_SLOT_ID");
        DTBAdRequest bannerLoader = new DTBAdRequest();
        bannerLoader.setSizes(bannerAdSize);
        bannerLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                // Both Amazon outcomes still load the MAX banner; the error or response is handed
                // over as a local extra so mediation can use it. mAdView must already exist from
                // init, or this throws. As in loadAd(), only a banner not yet loaded is hidden.
                mAdView.setLocalExtraParameter("amazon_ad_error", adError);
                mAdView.loadAd();
                if (!mIsReady) {
                    hide();
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                mAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                mAdView.loadAd();
                if (!mIsReady) {
                    hide();
                }
            }
        });
    }

    public boolean isReady(){
        return mIsReady;
    }

    /**
     * Makes the view visible and resumes auto-refresh, undoing hide(). It does not check mIsReady,
     * so calling it before the first load shows an empty slot.
     */
    public void show() {
        if (isActive()) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.startAutoRefresh();
        }
    }

    public void hide() {
        if (isActive()) {
            mAdView.setVisibility(View.GONE);
            mAdView.stopAutoRefresh();
        }
    }

    /**
     * Returns pixels. After init, this is the adaptive dp height converted for this display, the
     * same value used for the view's layout height. Before init, it falls back to the
     * banner_height dimension resource.
     */
    public int getBannerHeight(Activity activity) {
        if (mIsAdaptiveBanner) {
            return AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());
        }
        return activity.getResources().getDimensionPixelSize(R.dimen.banner_height);
    }

    /**
     * View.isShown is true only while the view and all its ancestors are visible and attached, so
     * a GONE banner or a banner before init reports false.
     */
    public boolean isBannerShow() {
        return mAdView != null && mAdView.isShown();
    }

    protected boolean isActive() {
        return mAdView != null;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        LogCenter.eTest("AppLovinSdk", "ad channel: "+ ad.getNetworkName());
        // The first ad arrives while mIsReady is still false, so it stays hidden until show().
        // Later loads from auto-refresh leave visibility alone.
        if (!mIsReady) {
            hide();
        }
        mIsReady = true;
        // Each successful load is reported, including every auto-refresh, since onAdLoaded fires
        // for each.
        mAdStateListener.onAdLoadResult(ad, IAdState.AdLoadState.AD_LOAD_SUCCESS, IAdState.AdType.AD_BANNER);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_SUCCESS, IAdState.AdType.AD_BANNER);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }


    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        mAdStateListener.onAdPlayResult(IAdState.AdPlayState.AD_PLAY_FAILED, IAdState.AdType.AD_BANNER);
        mAdStateListener.onAdPlayFailedInfo(IAdState.AdType.AD_BANNER, ad.getAdUnitId(), error.getCode(), error.getMessage(),
                error.getAdLoadFailureInfo(), error.getMediatedNetworkErrorCode(), error.getMediatedNetworkErrorMessage());
    }

    /**
     * The delay grows per failure. The counter is pre-incremented, so the first failure gives 2^1
     * = 2 s, then 4, 8, 16, 32, and from the sixth failure on 2^6 = 64 s.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Retry after an exponentially growing delay, capped at 64 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, ++mRetryAttempt)));
        // A Handler built with no arguments uses the looper of the thread that delivers this
        // callback, so the retry runs on that thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadAd();
            }
        }, delayMillis);
        // The listener gets a null ad for a failed load, followed by the detailed error fields.
        mAdStateListener.onAdLoadResult(null, IAdState.AdLoadState.AD_LOAD_FAILED, IAdState.AdType.AD_BANNER);
        mAdStateListener.onAdLoadFailedInfo(IAdState.AdType.AD_BANNER, adUnitId, error.getCode(), error.getMessage(),
                error.getAdLoadFailureInfo(), error.getMediatedNetworkErrorCode(), error.getMediatedNetworkErrorMessage());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    private void initWithAdaptiveBanner(Activity activity)
    {
        // The view is bound to a fixed ad unit id, and this class receives all of its callbacks.
        mAdView = new MaxAdView( "MAX_BANNER_AD_UNIT_ID", activity );
        mAdView.setListener( this );

        // Adaptive banner height in pixels for this device
        int heightPx = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());

        // Full width and adaptive height, pinned to the bottom of the content root.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        params.gravity = Gravity.BOTTOM;
        mAdView.setLayoutParams(params);

        // Tells MAX to serve an adaptive banner that matches the height computed above.
        mAdView.setExtraParameter("adaptive_banner", "true");

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        // The view is VISIBLE when it is added. It becomes GONE only once a load starts or the
        // first ad arrives.
        rootView.addView(mAdView);
        mIsAdaptiveBanner = true;
    }
}
