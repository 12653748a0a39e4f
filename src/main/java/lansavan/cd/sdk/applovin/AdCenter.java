/*
 * Wires the AppLovin MAX mediation SDK, together with the Amazon and PubMatic OpenWrap bidders,
 * into the app. It routes ad events back to the game layer through SDKManager.send2Unity and to
 * analytics through AnalyticsCenter. initMax configures the bidders and MAX settings, then
 * initializes MAX; its completion callback builds the reward, interstitial and banner proxies,
 * which report back through the IAdState callbacks on this object. startAdLogic loads all three
 * formats, and a call made before initialization finishes is queued in mTask and replayed by
 * checkTask. Consent read from the IAB TCF string is mirrored into OpenWrap at init and after a
 * successful consent flow.
 */
package lansavan.cd.sdk.applovin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.pubmatic.sdk.common.OpenWrapSDK;
import com.pubmatic.sdk.common.models.POBApplicationInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.analytics.AnalyticsCenter;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.tools.Tools;

public class AdCenter implements IAdState {

    /**
     * The three proxies stay null until the MAX initialization callback creates them; public
     * methods guard against that either by a null check or through mIsInitSuccess.
     */
    private RewardAdProxy mRewardAdProxy;
    private InterstitialAdProxy mInterstitialAdProxy;
    private BannerAdProxy mBannerAdProxy;
    /**
     * Becomes true only at the end of onSdkInitialized, after all proxies exist and have their
     * listeners.
     */
    private boolean mIsInitSuccess;
    /**
     * Makes startAdLogic load ads at most once per AdCenter instance; nothing in this class resets
     * it.
     */
    private boolean mIsAdLoaded;
    private Bundle mAdCenterBundle;
    private boolean mIsGDPRUser;
    private int mB2bFlag;
    private String chromeVersion;
    private String webViewVersion;
    /**
     * Set once the first non-empty waterfall test name has been reported, so later loads skip the
     * analytics call.
     */
    private boolean isSendMaxGroupName = false;
    /**
     * Holds startAdLogic requests made before MAX finished initializing. It is not cleared after
     * replay, but repeated entries are harmless because mIsAdLoaded stops the second load.
     */
    private List<AdTaskType> mTask = new ArrayList<>();
    /**
     * Set on the first initMax call so that a second call while initialization is still pending
     * returns immediately.
     */
    private boolean mIsDoInit;

    /**
     * Action chosen by the interstitial, reward and banner logic methods; only AD_IS_READY
     * produces a meaningful return value.
     */
    public enum AdLogicType{
        AD_OPEN,
        AD_HIDE,
        AD_IS_READY,
    }

    public enum AdTaskType{
        TASK_LOAD_AD,
    }

    /**
     * Configures Amazon, PubMatic and the MAX settings, then starts asynchronous MAX
     * initialization. All later ad work depends on the callback below having run.
     */
    public void initMax(final Activity activity){
        if(mIsDoInit) return;
        if(mIsInitSuccess) return;
        mIsDoInit = true;
        // Captured once here and attached to every ad_loaded_suc event.
        webViewVersion = Tools.GetWebviewVersion(activity);
        chromeVersion= Tools.GetChromeVersion(activity);

        // The bidders are set up before MAX initializes so they are ready when the first MAX load
        // request runs.
        initAmazon(activity);
        initPubmatic();

        final AdCenter adCenter = this;
        AppLovinSdkSettings maxSettings = AppLovinSdk.getInstance(activity).getSettings();
        if(Tools.isApkInDebug(activity)){
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
            maxSettings.setVerboseLogging(true);
        }
        // Joins the three format labels with commas and no spaces, turning off MAX's automatic
        // load retries for banner, interstitial and rewarded ads.
        maxSettings.setExtraParameter("disable_auto_retry_ad_formats", MaxAdFormat.BANNER.getLabel() +  "," + MaxAdFormat.INTERSTITIAL.getLabel() + "," + MaxAdFormat.REWARDED.getLabel());
        maxSettings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        maxSettings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse("https://app.example/topic/privacy"));
        maxSettings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(Uri.parse("https://app.example/topic/terms"));
        // setB2BFlag(activity, true) stores 0, so a later initialization takes this branch and
        // passes the three ad unit ids as a comma-joined list.
        if(isSetExtra(activity)){
            maxSettings.setExtraParameter("disable_b2b_ad_unit_ids",String.format("%s,%s,%s","YOUR_AD_UNIT_ID_1","YOUR_AD_UNIT_ID_2","YOUR_AD_UNIT_ID_3"));
        }

        maxSettings.setMuted(true);
        AppLovinSdk.getInstance(maxSettings,activity).setMediationProvider("max");
        AppLovinSdk.initializeSdk(activity,new AppLovinSdk.SdkInitializationListener(){

            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // AppLovin SDK is initialized, set up the ad proxies and run queued tasks
                LogCenter.eTest("UMP: Max GeographyType:"+ configuration.getConsentFlowUserGeography() + " CountryCode:"+ configuration.getCountryCode());

                // Cached here so isGDPRUser can answer without touching the SDK again.
                mIsGDPRUser = configuration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
                // Pushes the current TC string into OpenWrap before any proxy starts loading.
                OnUmpConsentChanged(activity);
                mRewardAdProxy = new RewardAdProxy();
                mInterstitialAdProxy = new InterstitialAdProxy();
                mBannerAdProxy = new BannerAdProxy();
                // Each proxy gets this object as its IAdState, so load, play and failure results
                // come back to the callbacks below.
                mRewardAdProxy.init(activity,adCenter);
                mInterstitialAdProxy.init(activity,adCenter);
                mBannerAdProxy.init(activity,adCenter);

                // Each proxy gets its own revenue listener so the revenue report carries the right
                // AdType.
                mRewardAdProxy.addMaxAdRevenueListener(new MaxAdRevenueListener() {
                    @Override
                    public void onAdRevenuePaid(MaxAd ad) {
                        onAdRevenuePaidWithType(ad,AdType.AD_REWARD_VIDEO);
                    }
                });

                mBannerAdProxy.addMaxAdRevenueListener(new MaxAdRevenueListener() {
                    @Override
                    public void onAdRevenuePaid(MaxAd ad) {
                        onAdRevenuePaidWithType(ad,AdType.AD_BANNER);
                    }
                });

                mInterstitialAdProxy.addMaxAdRevenueListener(new MaxAdRevenueListener() {
                    @Override
                    public void onAdRevenuePaid(MaxAd ad) {
                        onAdRevenuePaidWithType(ad,AdType.AD_INTERSTITIAL);
                    }
                });

                // Set after the proxies are built so nothing sees a half-initialized state.
                // checkTask must run after it, or startAdLogic would queue the task again instead
                // of loading.
                mIsInitSuccess = true;
                checkTask();

                LogCenter.eTest("Max init finished");
            }
        });
    }

    /**
     * Sets the MAX user id whenever a non-empty one is given, even after ads have loaded. It then
     * either loads all three formats once or defers the load until initialization completes.
     */
    public void startAdLogic(final Activity activity, String userId) {
        if(!TextUtils.isEmpty(userId)){
            AppLovinSdk.getInstance(activity).setUserIdentifier(userId);
        }
        if(mIsAdLoaded) return;
        if(mIsInitSuccess){
            // Set before posting the runnable, so a second call made before the runnable runs does
            // not schedule a second load.
            mIsAdLoaded = true;
            // Loads are posted to the UI thread because callers such as checkTask run from the SDK
            // callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRewardAdProxy.loadAd(activity);
                    mInterstitialAdProxy.loadAd(activity);
                    mBannerAdProxy.loadAd(activity);
                }
            });
        } else {
            if(mTask!=null){
                mTask.add(AdTaskType.TASK_LOAD_AD);
            }
        }
    }

    public void showDebugger(Context context){
        AppLovinSdk.getInstance(context).showMediationDebugger();
    }

    /**
     * true maps to 0 and false maps to 1. For example, setB2BFlag(a, true) with a stored value of
     * 1 writes 0, and a repeat call writes nothing.
     */
    public void setB2BFlag(Activity activity,boolean b2bFlag){
        // Compared with the stored flag, so a change is written whether or not initMax ran.
        int flag = b2bFlag ? 0 : 1;
        if(Tools.getShareIntData(activity,"tc_b2b") != flag){
            // stored for the next SDK initialization
            Tools.saveShareIntData(activity,"tc_b2b",flag);
        }
    }

    /**
     * Returns false before initialization, whatever the user's geography.
     */
    public boolean isGDPRUser(){
        if(!mIsInitSuccess) return false;
        return mIsGDPRUser;
    }

    /**
     * Re-shows the MAX consent prompt for an existing user. The outcome is always reported through
     * onUMPConsentComplete, as "0" before initialization or on error and "1" on success.
     */
    public void showAppLovinConsentFlow(final Activity activity){

        if(!mIsInitSuccess){
            onUMPConsentComplete(false);
            return;
        }

        AppLovinSdk.getInstance(activity).getCmpService().showCmpForExistingUser(activity, new AppLovinCmpService.OnCompletedListener() {
            @Override
            public void onCompleted(final AppLovinCmpError error) {
                boolean result = false ;
                if ( error == null)
                {
                    LogCenter.eTest("UMP: The CMP alert was shown successfully");
                    // After the user may have changed consent, the new TC string is forwarded to
                    // OpenWrap.
                    OnUmpConsentChanged(activity);
                    result = true;
                }
                else
                {
                    LogCenter.eTest("UMP: The CMP alert was shown fail. error:" + error);
                    result = false;
                }

                onUMPConsentComplete(result);
            }
        } );
    }

    private void onUMPConsentComplete(boolean result){
        SDKManager.getInstance().send2Unity("onUMPConsentComplete", result ? "1" : "0");
    }

    /**
     * Reads the IAB TCF string from the default shared preferences, returning an empty string when
     * the key is absent.
     */
    private String loadConsentString(Activity activity){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( activity );
        String tcString = preferences.getString("IABTCF_TCString", "");
        LogCenter.eTest("UMP: tcString:" + tcString);
        return tcString;
    }

    /**
     * A non-empty TC string turns GDPR on in OpenWrap and passes the string Base64-encoded; an
     * empty one turns GDPR off.
     */
    private void OnUmpConsentChanged(Activity activity){
        String tcString = loadConsentString(activity);
        if(!TextUtils.isEmpty(tcString)){
            OpenWrapSDK.setGDPREnabled(true);
            // Base64.DEFAULT inserts line breaks and ends with a newline, so they are stripped.
            // For example, "AB" encodes to "QUI=\n" and is sent as "QUI=".
            String base64Encoded = Base64.encodeToString(tcString.getBytes(),Base64.DEFAULT).replaceAll("\r|\n","");
            OpenWrapSDK.setGDPRConsent(base64Encoded);

        } else {
            OpenWrapSDK.setGDPREnabled(false);
        }
    }

    @Override
    public void onAdPlayResult(final AdPlayState playState, final AdType adType) {
        switch (adType){
            case AD_REWARD_VIDEO:
                onRewardCallback(playState);
                break;
        }
        LogCenter.eTest("AppLovinSdk",String.format("AdType: %s, AdPlayState: %s",adType.toString(),playState.toString()));
    }

    @Override
    public void onAdLoadResult(MaxAd ad,final AdLoadState loadState, final AdType adType) {
        LogCenter.eTest("AppLovinSdk",String.format("AdType: %s, AdLoadState: %s",adType.toString(),loadState.toString()));
        // report the MAX waterfall test group name once
        sendMaxGroupName(ad);

        if( loadState==AdLoadState.AD_LOAD_SUCCESS ) {
            if( ad!=null ){
                String adFormat = ad.getFormat().getDisplayName();
                String adSource = ad.getNetworkName();
                String adUnitName = ad.getAdUnitId();
                Double value = ad.getRevenue();
                Bundle bundle = new Bundle();
                bundle.putString("ad_source",adSource);
                bundle.putString("ad_format", adFormat);
                bundle.putString("ad_unit_name", adUnitName);
                bundle.putDouble("value", value);
                bundle.putString("creativeId", ad.getCreativeId());
                bundle.putString("dspName", ad.getDspName());
                bundle.putString("webview_ver",webViewVersion);
                bundle.putString("chrome_ver",chromeVersion);
                AnalyticsCenter.logFirebase("ad_loaded_suc",bundle);
            }
        }
    }

    /**
     * Off by default; OpenSendAdFailInfoEvent and CloseSendAdFailInfoEvent toggle whether detailed
     * failures reach the game.
     */
    private boolean mOpenSendFailInfo = false;

    public void OpenSendAdFailInfoEvent(){
        mOpenSendFailInfo = true;
    }

    public void CloseSendAdFailInfoEvent(){
        mOpenSendFailInfo = false;
    }

    @Override
    public void onAdLoadFailedInfo(final AdType adType, String adId, int errorCode, String errorMessage, String failureInfo, int mediatedCode, String mediatedMessage){
        if( !mOpenSendFailInfo ) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adType", adType.toString());
            // A null ad id is sent as an empty string.
            jsonObject.put("adId", CheckParameter(adId));
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMessage", errorMessage);
            jsonObject.put("failureInfo", failureInfo);
            jsonObject.put("mediatedCode", mediatedCode);
            jsonObject.put("mediatedMessage", mediatedMessage);
        }catch (Exception e){
            LogCenter.eTest("Jw---->"+" onAdLoadFailedInfo：jsonObjectPut error");
            e.printStackTrace();
        }
        // Sent even if a put failed, in which case the object holds only the fields added before
        // the exception.
        SDKManager.getInstance().send2Unity("OnAdLoadFailedInfo", JSON.toJSONString(jsonObject));
    }

    @Override
    public void onAdPlayFailedInfo(final AdType adType, String adId, int errorCode, String errorMessage, String failureInfo, int mediatedCode, String mediatedMessage){
        if( !mOpenSendFailInfo ) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adType", adType.toString());
            jsonObject.put("adId", CheckParameter(adId));
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMessage", errorMessage);
            jsonObject.put("failureInfo", failureInfo);
            jsonObject.put("mediatedCode", mediatedCode);
            jsonObject.put("mediatedMessage", mediatedMessage);
        }catch (Exception e){
            LogCenter.eTest("Jw---->"+" onAdPlayFailedInfo：jsonObjectPut error");
            e.printStackTrace();
        }
        SDKManager.getInstance().send2Unity("OnAdPlayFailedInfo", JSON.toJSONString(jsonObject));
    }

    /**
     * Returns false before initialization. For AD_OPEN and AD_HIDE it returns false after acting;
     * only AD_IS_READY returns the proxy's readiness.
     */
    public boolean interstitialAdLogic(AdLogicType adLogicType){
        if(mInterstitialAdProxy==null) return false;
        boolean result = false;
        switch (adLogicType){
            case AD_OPEN:
                mInterstitialAdProxy.show();
                break;
            case AD_HIDE:
                mInterstitialAdProxy.hide();
                break;
            case AD_IS_READY:
                result = mInterstitialAdProxy.isReady();
                break;
        }
        return result;
    }

    /**
     * Same contract as interstitialAdLogic, applied to the rewarded proxy.
     */
    public boolean rewardAdLogic(AdLogicType adLogicType){
        if(mRewardAdProxy==null) return false;
        boolean result = false;
        switch (adLogicType){
            case AD_OPEN:
                mRewardAdProxy.show();
                break;
            case AD_HIDE:
                mRewardAdProxy.hide();
                break;
            case AD_IS_READY:
                result = mRewardAdProxy.isReady();
                break;
        }
        return result;
    }

    /**
     * Showing and hiding are posted to the UI thread, so the call returns false before the banner
     * has actually changed.
     */
    public boolean bannerLogic(AdLogicType adLogicType,final Activity activity){
        if(mBannerAdProxy==null) return false;
        boolean result = false;
        switch (adLogicType){
            case AD_OPEN:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBannerAdProxy.show();
                    }
                });
                break;
            case AD_HIDE:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBannerAdProxy.hide();
                    }
                });
                break;
            case AD_IS_READY:
                result = mBannerAdProxy.isReady();
                break;
        }
        return result;
    }

    /**
     * Returns 0 until the banner proxy exists.
     */
    public int getBannerHeight(Activity activity){
        if(mBannerAdProxy==null) return 0;
        return mBannerAdProxy.getBannerHeight(activity);
    }

    public void setPrivacyResult(boolean result, Context context) {
    }

    //Private
    private void onRewardCallback(AdPlayState playState){
        switch (playState){
            case AD_PLAY_REWARD_GOT:
                SDKManager.getInstance().send2Unity( "onVideoComplete");
                break;
            case AD_PLAY_FAILED:
                SDKManager.getInstance().send2Unity( "DisplayAdFailed");
                break;
        }
    }

    /**
     * Reuses one Bundle, clearing it on every call, so a caller must not keep its contents across
     * calls.
     */
    private Bundle getCacheBundle(){
        if( mAdCenterBundle==null ){
            mAdCenterBundle = new Bundle();
        }else {
            mAdCenterBundle.clear();
        }
        return mAdCenterBundle;
    }

    /**
     * This has a side effect: it caches the stored flag in mB2bFlag.
     */
    private boolean isSetExtra(Activity activity){
        mB2bFlag = Tools.getShareIntData(activity,"tc_b2b");
        return mB2bFlag == 0;
    }

    /**
     * Registers with Amazon, declares MAX as the mediating network, allows MRAID 1.0 to 3.0 and
     * selects the custom MRAID policy.
     */
    private void initAmazon(Context context){
        AdRegistration.getInstance("YOUR_AMAZON_APP_KEY", context);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
    }

    /**
     * A null ad, a null waterfall or an empty test name leaves the flag unset, so the next load
     * tries again.
     */
    private void sendMaxGroupName(MaxAd ad){
        if(isSendMaxGroupName) return;
        if( ad!=null ){
            MaxAdWaterfallInfo waterfallInfo  = ad.getWaterfall();
            if(waterfallInfo!=null){
                String groupName = waterfallInfo.getTestName();
                if(groupName!=null && !groupName.equals("")){
                    AnalyticsCenter.setTGANormal("u_max_group_name",groupName);
                    isSendMaxGroupName = true;
                }
            }
        }
    }

    /**
     * Replays deferred loads using the activity and FPID held by SDKManager.
     */
    private void checkTask(){
        if(mTask!=null && mTask.size()>0){
            for(AdTaskType type : mTask){
                if(type == AdTaskType.TASK_LOAD_AD){
                    startAdLogic(SDKManager.getInstance().getUnityActivity(),SDKManager.getInstance().GetFPID());
                }
            }
        }
    }

    /**
     * If the store URL fails to parse, the application info is still registered, just without a
     * URL.
     */
    private void initPubmatic(){
        POBApplicationInfo  applicationInfo = new POBApplicationInfo();
        try {
            applicationInfo.setStoreURL(new URL("https://play.google.com/store/apps/details?id=com.example.app"));
        }catch (MalformedURLException ignore){}
        OpenWrapSDK.setApplicationInfo(applicationInfo);
    }

    /**
     * Reports one paid impression twice: as a Firebase ad_impression event and as an
     * OnADRevenueMsg JSON message to the game.
     */
    public void onAdRevenuePaidWithType(MaxAd ad, AdType adType){
        if(ad==null) return;
        String adunitFormat = ad.getFormat().getLabel();
        String adFormat = ad.getFormat().getDisplayName();
        String networkName = ad.getNetworkName();
        String adUnitName = ad.getAdUnitId();
        Double value = ad.getRevenue();
        Bundle bundle = getCacheBundle();
        bundle.putString("adunit_format",adunitFormat);
        bundle.putString("network_name",networkName);
        bundle.putString("rit_id",adUnitName);
        bundle.putDouble("publisher_revenue",value);
        bundle.putString("currency","USD");

        // The Firebase event is built in a fresh Bundle with platform, source, format, value and
        // USD currency.
        bundle = new Bundle();
        bundle.putString("ad_platform", "appLovin");
        bundle.putString("ad_source",networkName);
        bundle.putString("ad_format", adFormat);
        bundle.putDouble("value", value);
        bundle.putString("currency", "USD");
        AnalyticsCenter.logFirebase("ad_impression",bundle);

        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            // Encodes the format as a number for the game: reward is 1, interstitial 2, banner 3,
            // and anything else 0. A banner impression therefore carries adType 3.
            int type = 0;
            if(adType==AdType.AD_REWARD_VIDEO){
                type = 1;
            } else if(adType == AdType.AD_INTERSTITIAL){
                type = 2;
            } else if(adType == AdType.AD_BANNER){
                type = 3;
            }
            jsonObject.put("adunit_format", adunitFormat);
            jsonObject.put("publisher_revenue",value);
            jsonObject.put("currency", "USD");
            jsonObject.put("netWorkName",networkName);
            jsonObject.put("adType",type);
        }catch (JSONException e){
            LogCenter.e("onAdRevenuePaid, msg = "+e.getMessage());
        }

        String adInfo = jsonObject.toString();
        LogCenter.eTest("adInfo: "+adInfo);
        SDKManager.getInstance().send2Unity("OnADRevenueMsg",adInfo);
    }

    /**
     * Remembers that onPause hid a visible banner, so onResume reopens only a banner that was
     * showing.
     */
    private boolean mIsHideBannerWhenOnPause;

    /**
     * Hides the banner only if it is currently shown, and records that it did so.
     */
    public void onPause(final Activity activity) {
        if(mBannerAdProxy!=null && mBannerAdProxy.isBannerShow()){
            bannerLogic(AdCenter.AdLogicType.AD_HIDE,activity);
            mIsHideBannerWhenOnPause = true;
        }
    }

    /**
     * Clears the flag before reopening, so a second onResume without a pause in between does
     * nothing.
     */
    public void onResume(final Activity activity) {
        if(mBannerAdProxy!=null && mIsHideBannerWhenOnPause){
            mIsHideBannerWhenOnPause = false;
            bannerLogic(AdCenter.AdLogicType.AD_OPEN,activity);
        }
    }

    private String CheckParameter(String adId){
        if (adId == null)
        {
            return "";
        }
        else
        {
            return adId;
        }
    }
}
