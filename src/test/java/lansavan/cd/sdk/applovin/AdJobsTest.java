/*
 * Checks the AppLovin ad flow driven through SDKManager: loads after StartAdLogic, rewarded and
 * interstitial shows, banner visibility across pauses, failure messages to Unity with the
 * fail-info switch on or off, consent, the B2B flag and the mediation debugger.
 * StandInAd.failNextLoad makes the next load fail. Because it is static, adsFill() clears it
 * before each test.
 */
package lansavan.cd.sdk.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInAd;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import lansavan.cd.sdk.SdkTestBase;
import lansavan.cd.sdk.tools.Tools;

public class AdJobsTest extends SdkTestBase {

    @Before
    public void adsFill() {
        StandInAd.failNextLoad = false;
    }

    @Test
    public void rewardedAdRewardsAndPaysRevenue() throws Exception {
        sdk.StartAdLogic();
        // The load finishes only once idle() runs what StartAdLogic posted.
        idle();
        assertTrue(sdk.IsRewardVideoSuc(""));
        sdk.ShowRewardVideo("");
        // Showing uses up the loaded ad, and the next idle() loads another.
        assertFalse(sdk.IsRewardVideoSuc(""));
        idle();
        assertEquals(1, sent("onVideoComplete").size());
        JSONObject revenue = new JSONObject(sent("OnADRevenueMsg").get(0));
        // adType 1 is the rewarded revenue; the next test expects 2 for an interstitial and 3 for
        // the banner.
        assertEquals(1, revenue.getInt("adType"));
        assertEquals("AppLovin", revenue.getString("netWorkName"));
        assertTrue(sdk.IsRewardVideoSuc(""));
    }

    @Test
    public void interstitialAndBannerShowAndHide() throws Exception {
        sdk.StartAdLogic();
        idle();
        assertTrue(sdk.IsInterstitialADSuc(""));
        sdk.ShowInterstitialAD("", 0, 0);
        idle();
        assertEquals(2, new JSONObject(sent("OnADRevenueMsg").get(0)).getInt("adType"));
        assertTrue(sdk.IsInterstitialADSuc(""));

        MaxAdView banner = banner();
        assertTrue(sdk.IsBannerSuc());
        // The banner is loaded but stays hidden until ShowBottomADBannar.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(banner.getLayoutParams().height, sdk.GetAdaptiveBannerHeight());
        sdk.ShowBottomADBannar("");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Another Amazon-backed load leaves a loaded banner that is showing as it is.
        Field center = sdk.getClass().getDeclaredField("mAdCenter");
        Field proxy = AdCenter.class.getDeclaredField("mBannerAdProxy");
        center.setAccessible(true);
        proxy.setAccessible(true);
        ((BannerAdProxy) proxy.get(center.get(sdk))).loadAd(activity);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's revenue message, the second OnADRevenueMsg, comes only after the looper
        // clock moves 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(3, new JSONObject(sent("OnADRevenueMsg").get(1)).getInt("adType"));
        // Pausing hides a shown banner, and resuming shows it again.
        controller.pause();
        assertEquals(View.GONE, banner.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A banner the game hid stays hidden across a pause.
        sdk.HiddenBottomADBannar();
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void adFailuresReachUnityWhenSwitchedOn() throws Exception {
        // With the switch on, a failed load sends ad type, unit id and error code to
        // OnAdLoadFailedInfo, and the later show failure sends OnAdPlayFailedInfo as well as
        // DisplayAdFailed.
        sdk.OpenSendAdFailInfoEvent();
        StandInAd.failNextLoad = true;
        sdk.StartAdLogic();
        idle();
        JSONObject loadFail = new JSONObject(sent("OnAdLoadFailedInfo").get(0));
        assertEquals("AD_REWARD_VIDEO", loadFail.getString("adType"));
        assertEquals("MAX_REWARDED_AD_UNIT_ID", loadFail.getString("adId"));
        assertEquals(204, loadFail.getInt("errorCode"));
        assertFalse(sdk.IsRewardVideoSuc(""));
        sdk.ShowRewardVideo("");
        idle();
        assertEquals(1, sent("DisplayAdFailed").size());
        assertEquals("AD_REWARD_VIDEO", new JSONObject(sent("OnAdPlayFailedInfo").get(0)).getString("adType"));
    }

    @Test
    public void consentB2bAndDebugger() throws Exception {
        assertFalse(sdk.IsGDPRUser());
        sdk.ShowUMPConsentView();
        assertEquals(Arrays.asList("1"), sent("onUMPConsentComplete"));
        sdk.SetB2BFlag(false);
        assertEquals(1, Tools.getShareIntData(activity, "tc_b2b"));
        sdk.TriggerDebug("ApplovinMediationDebugger");
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(l -> l.msg.contains("provider max")));
    }

    @Test
    public void failedShowsWithFailInfoSwitchedOff() throws Exception {
        StandInAd.failNextLoad = true;
        sdk.StartAdLogic();
        idle();
        sdk.ShowRewardVideo("");
        idle();
        assertEquals(1, sent("DisplayAdFailed").size());
        // A rewarded ad that failed to show loads again, as an interstitial does.
        assertTrue(sdk.IsRewardVideoSuc(""));
        sdk.OpenSendAdFailInfoEvent();
        // Opening and then closing leaves the switch off, so no fail-info message is expected
        // below.
        sdk.CloseSendAdFailInfoEvent();
        StandInAd.failNextLoad = true;
        // This show succeeds, but its reload fails, so no interstitial is ready; the test expects
        // the next show's reload to succeed without another DisplayAdFailed.
        sdk.ShowInterstitialAD("", 0, 0);
        idle();
        assertFalse(sdk.IsInterstitialADSuc(""));
        sdk.ShowInterstitialAD("", 0, 0);
        idle();
        assertTrue(sdk.IsInterstitialADSuc(""));
        assertEquals(1, sent("DisplayAdFailed").size());
        assertTrue(sent("OnAdLoadFailedInfo").isEmpty() && sent("OnAdPlayFailedInfo").isEmpty());
    }

    @Test
    public void beforeInitLoadsWaitAndConsentFails() throws Exception {
        // The new screen only gets create(), with no start, resume or idle(), so consent reports
        // "0" and no interstitial is ready until idle() runs the posted work.
        endGame();
        launch();
        sdk.ShowUMPConsentView();
        assertEquals(Arrays.asList("0"), sent("onUMPConsentComplete"));
        assertFalse(sdk.IsGDPRUser());
        sdk.StartAdLogic();
        assertFalse(sdk.IsInterstitialADSuc(""));
        idle();
        assertTrue(sdk.IsInterstitialADSuc(""));
    }

    /**
     * Returns the first MaxAdView directly under the content view, or null when there is none.
     */
    private MaxAdView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                return (MaxAdView) content.getChildAt(i);
            }
        }
        return null;
    }
}
