/*
 * Bridges a Unity game and the Android-side SDK modules. The game calls the public methods, which
 * hand work to center objects for ads, payments, login, analytics, storage, video and device
 * queries, and results go back to the game through UnitySendMessage. The hosting activity
 * registers through onCreate and the Unity player through initUnityPlayer. Both are held weakly,
 * and isInitSuc is true only while both are still reachable. Most forwarding methods check
 * isInitSuc first and return a fixed fallback when it fails, so calls made before both
 * registrations, or after either referent is collected, do nothing. Activity lifecycle callbacks
 * are relayed to the modules that take them.
 */
package lansavan.cd.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import lansavan.cd.sdk.analytics.AnalyticsCenter;
import lansavan.cd.sdk.applovin.AdCenter;
import lansavan.cd.sdk.base.OnCallBackListener;
import lansavan.cd.sdk.caltanix.CaltaNixCenter;
import lansavan.cd.sdk.caltanix.ICaltaNixResult;
import lansavan.cd.sdk.dyicon.DynamicIconCenter;
import lansavan.cd.sdk.google.GoogleCenter;
import lansavan.cd.sdk.google.GoogleInstallRef;
import lansavan.cd.sdk.intent.IntentCenter;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.login.LoginCenter;
import lansavan.cd.sdk.login.UserInfo;
import lansavan.cd.sdk.other.OtherCenter;
import lansavan.cd.sdk.pay.PayCenter;
import lansavan.cd.sdk.sentry.SentryCenter;
import lansavan.cd.sdk.share.ShareCenter;
import lansavan.cd.sdk.sqlite.SqliteCenter;
import lansavan.cd.sdk.storage.StorageCenter;
import lansavan.cd.sdk.tools.NormalDefine;
import lansavan.cd.sdk.tools.Tools;
import lansavan.cd.sdk.vibrator.VibratorCenter;
import lansavan.cd.sdk.video.VideoCenter;
import lansavan.cd.sdk.webview.MyWebViewActivity;

public class SDKManager {

    public static String UserID = "";

    /**
     * Set to true only in GameInitFinish, and only when isInitSuc passes; nothing here sets it
     * back to false.
     */
    public static boolean UnityInitFlag = false;

    //---instance part---
    private static SDKManager mSDKManager = null;

    //---data part---
    private boolean mIsInitSDK;

    /**
     * Assigned in onCreate and null until then; get() can also return null once the activity has
     * been collected.
     */
    private WeakReference<Activity> mUnityActivityRef;

    /**
     * Assigned in initUnityPlayer; isInitSuc needs this reference as well as the activity
     * reference to be live.
     */
    private WeakReference<UnityPlayer> mUnityPlayerRef;

    /**
     * Each center field below starts null and is created on first use by its getter, which then
     * returns that same instance on every later call.
     */
    private VibratorCenter mVibratorCenter;

    private LoginCenter mLoginCenter;

    private OtherCenter mOtherCenter;

    private IntentCenter mIntentCenter;

    private SqliteCenter mSqliteCenter;

    private SentryCenter mSentryCenter;

    private AdCenter mAdCenter;

    private CaltaNixCenter mCaltaNixCenter;

    private VideoCenter mVideoCenter;

    private DynamicIconCenter mDynamicIconCenter;

    private PayCenter mPayCenter;

    /**
     * The constructor is private, so the only instance comes from getInstance.
     */
    private SDKManager() {
    }

    /**
     * Synchronized, so two threads making the first call at the same moment still share a single
     * instance.
     */
    public static synchronized SDKManager getInstance() {
        if (mSDKManager == null) {
            mSDKManager = new SDKManager();
        }
        return mSDKManager;
    }

    //---method part---
    private Activity UnityActivity() {
        // Returns null both before onCreate has run and after the weakly held activity is gone, so
        // callers must handle null.
        return mUnityActivityRef != null ? mUnityActivityRef.get() : null;
    }

    private UnityPlayer UnityPlayer() {
        return mUnityPlayerRef != null ? mUnityPlayerRef.get() : null;
    }

    //---get centers
    private LoginCenter getLoginCenter() {
        if (mLoginCenter == null) {
            mLoginCenter = new LoginCenter();
        }
        return mLoginCenter;
    }

    private VibratorCenter getVibratorCenter() {
        if (mVibratorCenter == null) {
            mVibratorCenter = new VibratorCenter();
        }
        return mVibratorCenter;
    }

    public OtherCenter getOtherCenter() {
        if (mOtherCenter == null) {
            mOtherCenter = new OtherCenter();
        }
        return mOtherCenter;
    }

    public IntentCenter getIntentcenter() {
        if (mIntentCenter == null) {
            mIntentCenter = new IntentCenter();
        }
        return mIntentCenter;
    }

    private AdCenter getAdCenter() {
        if(mAdCenter == null) {
            mAdCenter = new AdCenter();
        }
        return mAdCenter;
    }

    public CaltaNixCenter getCaltaNixCenter() {
        if (mCaltaNixCenter == null) {
            mCaltaNixCenter = new CaltaNixCenter();
        }
        return mCaltaNixCenter;
    }

    /**
     * The activity is used only on the first call, to build the center; later calls ignore the
     * argument and return the cached instance.
     */
    private SqliteCenter getSqliteCenter(Activity activity) {
        if (mSqliteCenter == null) {
            mSqliteCenter = SqliteCenter.CreateSqliteCenter(activity);
        }
        return mSqliteCenter;
    }

    public SentryCenter getSentryCenter() {
        if (mSentryCenter == null) {
            mSentryCenter = new SentryCenter();
        }
        return mSentryCenter;
    }

    public VideoCenter getVideoCenter() {
        if(mVideoCenter == null) {
            mVideoCenter = new VideoCenter();
        }
        return mVideoCenter;
    }

    public DynamicIconCenter getDynamicIconCenter() {
        if(mDynamicIconCenter == null) {
            mDynamicIconCenter = new DynamicIconCenter();
        }
        return mDynamicIconCenter;
    }

    public PayCenter getPayCenter() {
        if(mPayCenter == null) {
            mPayCenter = new PayCenter();
        }
        return mPayCenter;
    }

    public void initUnityPlayer(UnityPlayer unityPlayer) {
        this.mUnityPlayerRef = new WeakReference<>(unityPlayer);
    }

    public Activity getUnityActivity(){
        return UnityActivity();
    }

    /**
     * Builds the class name from the live activity's package, e.g. package "com.example.game"
     * gives "com.example.game.UnityPlayerActivity". Returns null if there is no activity, the
     * package name is empty, or no such class loads.
     */
    public Class<?> getUnityPlayerActivityClass() {
        if(UnityActivity() != null) {
            String package_id = UnityActivity().getPackageName();
            if(package_id != null && !package_id.isEmpty()) {
                String fullPath = String.format("%s.UnityPlayerActivity", package_id);
                try {
                    return Class.forName(fullPath);
                }catch (ClassNotFoundException e) {
                    return null;
                }

            }
        }
        return null;
    }

    /**
     * Uses the context only to check for a non-empty package name, then always loads the fixed
     * Unity player activity class, whatever the package is.
     */
    public static Class<?> getUnityPlayerActivityClass(Context context) {
        if(context != null) {
            String package_id = context.getPackageName();
            if(package_id != null && !package_id.isEmpty()) {
                try {
                    return Class.forName("com.unity3d.player.UnityPlayerActivity");
                }catch (ClassNotFoundException e) {
                    return null;
                }

            }
        }
        return null;
    }
    //---dll part---

    public void GameInitFinish(String args) {
        // args is ignored. The flag is set and the pay center is told the game is ready only while
        // the bridge is initialized.
        if (isInitSuc()) {
            UnityInitFlag = true;
            getPayCenter().GameInitFinish();
        }
    }

    /**
     * The first call sets mIsInitSDK and later calls return early, but both paths return an empty
     * string, so callers cannot tell them apart.
     */
    public String InitGameSDK() {
        if (mIsInitSDK) {
            return "";
        }
        mIsInitSDK = true;
        return "";
    }

    public void StartAdLogic() {
        if (isInitSuc()){
            LogCenter.eTest("start ad logic");
            // GetFPID checks isInitSuc again and supplies the identifier held by the CaltaNix
            // center, so ad logic starts with that value.
            getAdCenter().startAdLogic(UnityActivity(), this.GetFPID());
        }
    }

    public void ShowInterstitialAD(String adType, int leftScreenNum, int interstitialLevel) {

        // All three parameters are ignored, and there is no isInitSuc check here, unlike the
        // banner methods.
        getAdCenter().interstitialAdLogic(AdCenter.AdLogicType.AD_OPEN);
    }

    public boolean IsInterstitialADSuc(String loadType) {
        // Uses the same interstitialAdLogic entry as ShowInterstitialAD; the AD_IS_READY type
        // makes it report readiness instead of showing an ad. loadType is ignored.
        return getAdCenter().interstitialAdLogic(AdCenter.AdLogicType.AD_IS_READY);
    }

    public void ShowNativeADBannar(String adType) {

    }

    public void ShowBottomADBannar(String adType) {
        if (isInitSuc()){
            getAdCenter().bannerLogic(AdCenter.AdLogicType.AD_OPEN, UnityActivity());
        }
    }

    public void HiddenNativeADBannar() {

    }

    public void HiddenBottomADBannar() {
        if (isInitSuc()){
            getAdCenter().bannerLogic(AdCenter.AdLogicType.AD_HIDE, UnityActivity());
        }
    }


    public boolean IsNativeBannerSuc() {
        return false;
    }

    public boolean IsNativeLoadSuccess() {
        return false;
    }

    public boolean IsOpenAdSuc() {
        return false;
    }

    public boolean ShowOpenAd() {
        return false;
    }

    public boolean IsBannerSuc() {
        // Passes a null activity, since the ready check does not take one, and runs without an
        // isInitSuc check.
        return getAdCenter().bannerLogic(AdCenter.AdLogicType.AD_IS_READY, null);
    }

    public void ShowRewardVideo(String adType) {

        // adType is ignored; the reward methods share rewardAdLogic in the same way the
        // interstitial methods share interstitialAdLogic.
        getAdCenter().rewardAdLogic(AdCenter.AdLogicType.AD_OPEN);
    }

    public boolean IsRewardVideoSuc(String loadType) {
        return getAdCenter().rewardAdLogic(AdCenter.AdLogicType.AD_IS_READY);
    }

    public void SetScreenAutoLock(boolean close)
    {
    }

    public void SetPersonalizedAds(boolean adsAuto)
    {
        if(isInitSuc())
        {
            // The consent flag is forwarded together with the activity, so the call is skipped
            // until both registrations are live.
            getAdCenter().setPrivacyResult(adsAuto, UnityActivity());
        }
    }

    public int GetAdaptiveBannerHeight()
    {
        // Returns 0 when not initialized, which callers cannot tell apart from a banner reported
        // as zero height.
        if(isInitSuc())
        {
            return getAdCenter().getBannerHeight(UnityActivity());
        }
        return 0;
    }

    public void SetAutoLoadAd(boolean bAutoLoad) {

    }

    public void SetB2BFlag(boolean b2bFlag) {
        if(isInitSuc())
        {
            getAdCenter().setB2BFlag(UnityActivity(), b2bFlag);
        }
    }

    public void OpenSendAdFailInfoEvent()
    {
        if(isInitSuc())
        {
            getAdCenter().OpenSendAdFailInfoEvent();
        }
    }

    public void CloseSendAdFailInfoEvent()
    {
        if(isInitSuc())
        {
            getAdCenter().CloseSendAdFailInfoEvent();
        }
    }

    //ads, end

    public boolean IsGDPRUser(){
        // Returns false before initialization, so a caller asking too early is treated as outside
        // the consent region.
        if(isInitSuc())
        {
            return getAdCenter().isGDPRUser();
        }
        return false;
    }
    public void ShowUMPConsentView(){
        if(isInitSuc())
        {
            getAdCenter().showAppLovinConsentFlow(UnityActivity());
        }
    }


    //pay, start
    public void GetIapPrice(String productId, String typeStr) {
        // typeStr is ignored; only the product id reaches the pay center.
        getPayCenter().GetIapPrice(productId);
    }

    public void DoOrder(String data) {
        // Forwarded with no isInitSuc check, unlike GetOwnedProducts.
        getPayCenter().DoOrder(data);
    }

    public void BuySomething(String info) {
        // getUnityActivity may return null here, because no isInitSuc check is made first.
        getPayCenter().BuySomething(info, getUnityActivity());
    }

    public void GetOwnedProducts() {
        if (isInitSuc()) {
            getPayCenter().GetOwnedProducts(UnityActivity());
        }
    }

    public void SendAnalyticsEvent(String eventName, String jsonData) {
        // Sent without an isInitSuc check, so events can go out before the Unity player is
        // registered.
        AnalyticsCenter.sendAll(eventName, jsonData);
    }

    public void SendException(String type, String message)
    {
        AnalyticsCenter.Send2TGA(type, message);
    }

    //unity:  eventName, strValue, addType (0 Set String ; 1 Add Int ; 2 Once )
    public void SendProperty(String eventName, String jsonData, int addType) {
        if(isInitSuc()) {
            // Any addType other than 0, 1 or 2 is silently ignored.
            switch (addType) {
                case 0:
                    AnalyticsCenter.setTGANormal(eventName, jsonData);
                    break;
                case 1:
                    // Integer.valueOf parses the text, so "5" adds 5, while "3.5" or "" throws
                    // NumberFormatException out of this method.
                    AnalyticsCenter.setTGAAdd( eventName, Integer.valueOf(jsonData));
                    break;
                case 2:
                    AnalyticsCenter.setTGAOnce( eventName, jsonData);
                    break;
            }
        }
    }

    public void SendLaunchEvent(String name)
    {

    }

    public void SendLaunchEvent(String name, String milestoneId, String isCompleted)
    {

    }

    public void SendRecommentEvent(String uri, String channel)
    {

    }

    public void SendPurchaseEvent(double price, String currency, String jsonStr)
    {

    }

    //other dll, start
    public boolean SetWallPaper(String filename) {
        if (isInitSuc()) {
            // Returns false both when not initialized and when the wallpaper call itself reports
            // failure.
            return getOtherCenter().SetWallPaper(UnityActivity(), filename);
        } else {
            return false;
        }
    }

    public void ShowSystemMsgWindow(String title, String content)
    {
        if(isInitSuc())
        {
            getOtherCenter().ShowSystemMsgWindow(UnityActivity(), title, content);
        }
    }

    public long GetFreeMemorySpace() {
        if (isInitSuc()){
            // Returns -1 when not initialized, a value distinct from any real free-memory figure.
            return getOtherCenter().GetFreeMemorySpace(UnityActivity());
        }
        else
        {
            return -1;
        }
    }

    public int GetEnterType() {
        // Reads launch data that IntentCenter captured in onCreate and again in onNewIntent.
        return getOtherCenter().GetEnterType(getIntentcenter());
    }

    public String GetEnterArgs() {
        return getOtherCenter().GetEnterArgs(getIntentcenter());
    }

    public String GetFbBuffer() {
        return getOtherCenter().GetFbBuffer(getIntentcenter());
    }

    public long GetDeviceTotalBytes() {
        if (isInitSuc() ) {
            return getOtherCenter().GetDeviceTotalBytes(UnityActivity());
        }else
        {
            return -1;
        }
    }

    public boolean IsHook()
    {
        // Returns true when not initialized, so an uninitialized bridge answers the same way as a
        // positive check.
        if(isInitSuc())
            return getOtherCenter().IsHook(UnityActivity());
        return true;
    }

    public String GetSignature() {
        // Runs without an isInitSuc check, so it may pass a null activity.
        return getOtherCenter().GetSignature(UnityActivity());
    }

    public void SelectGallery(int maxGallarryCount, int ratio, String fileName)
    {

    }

    public boolean IsTablet()
    {
        if(this.isInitSuc())
        {
            return Tools.isTablet(UnityActivity());
        }
        return false;
    }

    public void BeginSavePicture()
    {
        if (this.isInitSuc()) {
            getOtherCenter().BeginSavePicture();
        }
    }

    public void SavePicture(byte[] bitmap) {
        // Each SavePicture overload returns at once when not initialized; they differ only in the
        // arguments passed on.
        if (this.isInitSuc() == false) return;
        getOtherCenter().SavePicture(UnityActivity(), bitmap);
    }

    public void SavePicture(String title, byte[] bitmap) {
        if (this.isInitSuc() == false) return;
        getOtherCenter().SavePicture(UnityActivity(), title, bitmap);
    }

    public void SavePicture(String title, int orientation, int wallpaper) {
        if (this.isInitSuc() == false) return;
        getOtherCenter().SavePicture(UnityActivity(), title, orientation, wallpaper);
    }

    public String GetDetailInfoFromFacebook() {
        return getOtherCenter().GetDetailInfoFromFacebook(getIntentcenter());
    }

    public void SaveVideo(String filePath)
    {
        if(isInitSuc() == false) return;
        getOtherCenter().SaveVideo(UnityActivity(), filePath);
    }

    public boolean IsInstallApp(String pkg) {
        if (isInitSuc()) {
            return getOtherCenter().IsInstallApp(UnityActivity(), pkg);
        }
        return false;
    }

    public void ForceExit() {
        getOtherCenter().ForceExit();
    }

    public boolean CheckStoragePermission()
    {
        // On Android 10 (API 29) and later this returns true without checking anything; below that
        // it asks OtherCenter, with no isInitSuc check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return true;
        }
        return getOtherCenter().CheckStoragePermission(UnityActivity());
    }

    public void ApplyStoragePermission() {
        if (isInitSuc()) {
            getOtherCenter().ApplyStoragePermission(UnityActivity());
        }
    }

    public void CallMoveTaskToBack()
    {
        if (isInitSuc()) {
            // moveTaskToBack(true) sends the whole task to the background without finishing the
            // activity.
            this.mUnityActivityRef.get().moveTaskToBack(true);
        }
    }

    public int GetOSIntVersion()
    {
        return getOtherCenter().GetOSIntVersion();
    }

    public String GetOSVersion()
    {
        return getOtherCenter().GetOSVersion();
    }

    public String GetAppVersion() {
        if (isInitSuc()) {
            return getOtherCenter().GetAppVersion(UnityActivity());
        } else {
            // The fallback is the literal text "empty", not an empty string, so callers must
            // compare against it.
            return "empty";
        }
    }

    public int GetAppVersionCode()
    {
        if (isInitSuc()) {
            return (int)getOtherCenter().GetAppVersionCode(UnityActivity());
        } else {
            // Returns 0 when not initialized; the cast narrows whatever the center returns to an
            // int.
            return 0;
        }
    }

    public String GetSDKVersion()
    {
        if (isInitSuc()) {
            return getOtherCenter().GetSDKVersion(UnityActivity());
        } else {
            return "empty";
        }
    }

    public boolean WriteFile(String pathName, String content) {
        return getOtherCenter().WriteFile(pathName, content);
    }

    public void SendAndroidEMail(String email, String title, String content) {
        if (isInitSuc()) {
            getOtherCenter().SendAndroidEMail(UnityActivity(), email, title, content);
        }
    }

    public void TurnToRate() {
        // The result string is ignored. Once the review flow calls back, OtherCenter.TurnToRate
        // runs too, reading the activity again at that moment.
        GoogleCenter.openReview(UnityActivity(), new OnCallBackListener() {
            @Override
            public void onCallBack(String result) {
                getOtherCenter().TurnToRate(UnityActivity());
            }
        });
    }

    public void TurnToSub()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
        // Pinning the intent to the store package and checking resolveActivity means nothing
        // happens when the store app is missing. An activity must already be registered, since
        // there is no isInitSuc check.
        browserIntent.setPackage("com.android.vending");
        if(browserIntent.resolveActivity(this.getUnityActivity().getPackageManager()) != null) {
            getUnityActivity().startActivity(browserIntent);
        }
    }

    public String GetStringDataFromLaunchBundle(String key)
    {
        return getIntentcenter().getStringDataFromLaunchBundle(key);
    }

    public String getDeepLinkInfo() {
        if (isInitSuc()) {
            // Returns an empty string before initialization, the same as when no deep link is
            // present.
            return getOtherCenter().getDeepLinkInfo(UnityActivity(), getIntentcenter());
        }
        return "";
    }

    public void vibrator(int milliseconds) {
        if (isInitSuc()) {
            // The vibrator center is passed in, so OtherCenter uses the same lazily created
            // instance that hasVibrator queries.
            getOtherCenter().vibrator(UnityActivity(), getVibratorCenter(),milliseconds);
        }
    }

    public boolean hasVibrator() {
        boolean ret = false;
        if (isInitSuc()) {
            // ret stays false when not initialized, so "no vibrator" and "too early to tell" look
            // the same.
            ret = getVibratorCenter().hasVibrator(UnityActivity());
        }
        return ret;
    }

    public long GetFreeStorageSpace() {
        return getOtherCenter().GetFreeStorageSpace();
    }

    public void OpenUrl(String url) {
        if (isInitSuc()) {
            getOtherCenter().OpenUrl(UnityActivity(), url);
        }
    }

    public String GetAvailablePath() {
        return getOtherCenter().GetAvailablePath();
    }

    public boolean isLowDevice() {
        if (isInitSuc()) {
            return getOtherCenter().isLowDevice(UnityActivity());
        }
        // Reports a low-end device whenever the bridge is not initialized.
        return true;
    }

    public String GetUserId() {
        if (isInitSuc()) {
            return getOtherCenter().GetUserId(UnityActivity());
        }
        return "";
    }


    public void Log(String info) {
        getOtherCenter().Log(info);
    }

    public int GetPXByDP(int dp)
    {
        if(isInitSuc()){
            // Returns -1 when not initialized, a value no real dp-to-px conversion of a positive
            // size gives.
            return getOtherCenter().GetPXByDP(UnityActivity(), dp);
        }
        return -1;
    }

    public String GetRecomentdation()
    {
        if(isInitSuc()){
            return getOtherCenter().GetRecomentdation(UnityActivity());
        }
        return "";
    }

    public void SetAppsflyerBuffer(String referrer)
    {
        getOtherCenter().saveAppsflyerBuffer(referrer);
    }


    //video start


    public void startRecordFrame(String path, int sampling) {
        // The three frame-recording calls run without an isInitSuc check, while GenerateVideoUnity
        // requires one.
        getVideoCenter().startRecordFrame(path, sampling);
    }

    public void updateFrame(String path) {
        getVideoCenter().updateFrame(path);
    }

    public void stopRecord() {
        getVideoCenter().stopRecord();
    }

    public void GenerateVideoUnity(String outVideoPath, String path, int delayTime, String oriVideoPath) {
        if (isInitSuc()) {
            getVideoCenter().startCombine(outVideoPath, path, delayTime, oriVideoPath);
        }
    }

    //video end
    //social start
    public void shareImage(String filePath) {
        if (isInitSuc()) {
            ShareCenter.shareImage(UnityActivity(), filePath);
        }
    }

    public void shareVideo(String filePath) {
        if (isInitSuc()) {
            ShareCenter.shareVideo(UnityActivity(), filePath);
        }
    }

    public void loginFacebook(String key) {
        // key is ignored; only the platform value picks the provider, and results arrive through
        // the onActivityResult forwarding below.
        getLoginCenter().login(getUnityActivity(), UserInfo.LoginPlatform.Facebook);
    }

    public void loginGoogle(String key) {
        getLoginCenter().login(getUnityActivity(), UserInfo.LoginPlatform.Google);
    }

    public boolean logoutClient(int loginOfClient) {
        // Forwarded without an isInitSuc check; the int argument is passed unchanged to
        // LoginCenter.logout.
        return getLoginCenter().logout(loginOfClient);
    }

    public void getLoginUserInfo() {
        if (isInitSuc()) {
            getLoginCenter().getUserInfo(UnityActivity());
        }
    }
    //social end

    //Sqlite DB start
    public void SetString(String key, String value) {
        if (isInitSuc()) {
            // The first call builds the SQLite center with the current activity; later calls reuse
            // it.
            getSqliteCenter(UnityActivity()).setValue(key, value);
        }
    }

    public String GetString(String key, String def) {
        if (isInitSuc()) {
            return getSqliteCenter(UnityActivity()).getValue(key, def);
        }
        // Before initialization this returns "" rather than def, e.g. GetString("k", "x") gives
        // "".
        return "";
    }
    //Sqlite DB end

    public boolean GetPushState() {
        if (isInitSuc()) {
            // Returns false before initialization, the same value as a disabled push state.
            return getOtherCenter().GetPushState(UnityActivity());
        }
        return false;
    }

    public void OpenPush(String title , String text, float hours, String url) {
    }

    public void OpenPush(String title, String text, float hours)
    {
    }

    public void OpenPush(String hoursString) {
    }


    public void ClosePush() {
    }

    public String GetGAID()
    {
        // Returns whatever Tools.GAID holds when called, without an isInitSuc check.
        return Tools.GAID;
    }

    public String GetFPID()
    {
        if(isInitSuc())
        {
            return getCaltaNixCenter().getFpid();
        }
        return "";
    }

    public boolean ChangeIcon(int which) {
        if (isInitSuc()) {
            // Returns false both when not initialized and when the icon center refuses the change.
            return getDynamicIconCenter().changeIcon(which, UnityActivity());
        }
        return false;
    }

    public void OpenPlayStoreSubscriptions() {
        // Unlike TurnToSub, the intent is not tied to the store package and gets
        // FLAG_ACTIVITY_NEW_TASK. Any exception, such as no activity able to handle the link, is
        // caught and printed.
        try {
            if(isInitSuc()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityActivity().startActivity(browserIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void OpenWebView(String url, String title){
        // TextUtils.isEmpty treats null as empty, so a null or blank url opens nothing.
        if(!TextUtils.isEmpty(url)){
            if(isInitSuc()) {
                Intent intent = new Intent(UnityActivity(),MyWebViewActivity.class);
                // The url and title travel as extras under these two keys.
                intent.putExtra("my_webview_url",url);
                intent.putExtra("my_webview_title",title);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityActivity().startActivity(intent);
            }
        }
    }

    public boolean IsGoToSetting() {
        if (isInitSuc()) {
            return StorageCenter.isTriggerGoToSetting();
        }
        return false;
    }

    public void GoToSetting(int type) {
        // only type 2 opens the app's settings page
        if (isInitSuc() && type == 2) {
            StorageCenter.OpenProjectSettings(UnityActivity());
        }
    }

    public String GetInterstitialReadyInfo() {
        if(isInitSuc()){
            return "";
        }
        return "";
    }

    public String GetOpenAdReadyInfo() {
        if(isInitSuc()){
            return "";
        }
        return "";
    }

    public String GetRewardVideoReadyInfo() {
        if(isInitSuc()){
            return "";
        }
        return "";
    }

    public String GetProductsInfo() {
        if (isInitSuc()) {
            return "";
        }
        return "";
    }

    public void LoadAdByType(int id) {

    }

    public void HiddenAllAds()
    {

    }

    public void TriggerDebug(String name) {
        // Only the exact name "ApplovinMediationDebugger" opens the debugger; a null name throws
        // NullPointerException.
        if(name.equals("ApplovinMediationDebugger")){
            this.getAdCenter().showDebugger(UnityActivity());
        }
    }

    public void SendUnityException(String type, String name, String message, String id) {
    }

    public void SendUnityExceptionBatch(String dataJson)
    {
    }

    /**
     * Keeps the activity weakly, so this singleton does not hold it alive after it is destroyed.
     * Each module is started inside its own try block, so one failing module does not stop the
     * later ones. The ad module starts after the CaltaNix module.
     */
    public void onCreate(final Activity unityPlayerActivity, OnCallBackListener callback) {
        //save unity activity and init intent info
        mUnityActivityRef = new WeakReference<>(unityPlayerActivity);
        // The true flag marks the first read, at creation; onNewIntent reads again through
        // getIntentInfo with false.
        getIntentcenter().getIntentInfo(unityPlayerActivity, true);

        // Runs before the module blocks below, outside any try, so an exception here stops the
        // rest of onCreate.
        LogCenter.autoSetSwitch(unityPlayerActivity);

        try {
            // The pay client is started first, so GameInitFinish and purchase calls have a client
            // to use.
            getPayCenter().initGoogleClient(unityPlayerActivity);
        } catch (Exception e) {
            LogCenter.eTest("Jw----> init pay module failed");
        }

        try {
            getLoginCenter().init(unityPlayerActivity);
        } catch (Exception e) {
            LogCenter.eTest("init login module failed");
        }

        try {
            // Any failure here is swallowed with no log entry.
            Tools.initUserIdentify(unityPlayerActivity);
        } catch (Exception e) { }

        try {
            // Analytics needs both the Application and the activity. GoogleInstallRef shares this
            // try, so it is skipped if analytics init throws.
            AnalyticsCenter.init(unityPlayerActivity.getApplication(), unityPlayerActivity);
            GoogleInstallRef.init(unityPlayerActivity);
        } catch (Exception e) {
            LogCenter.eTest("init analytics module failed");
        }

        try{
            LogCenter.eTest("start init CGSDK");

            // The onLogin callback is empty, so login results from this module are discarded here.
            getCaltaNixCenter().init(unityPlayerActivity, new ICaltaNixResult() {
                @Override
                public void onLogin(String s, JSONObject jsonObject) {

                }
            });
        } catch (Exception e) {
            LogCenter.eTest("init caltanix module failed");
        }

        try {
            LogCenter.eTest("start init max");
            // Ad init starts after CaltaNix init, and StartAdLogic later passes the CaltaNix
            // identifier through GetFPID.
            getAdCenter().initMax(unityPlayerActivity);
        } catch (Exception e) {
            LogCenter.eTest("init max failed");
        }


        //get the font size
        try {
            LogCenter.eTest("start init others");
            // FONT_LARGE maps to "larger", FONT_SMALL to "smaller", and any other value to
            // "normal", which is then stored as the u_font_size user property.
            NormalDefine.GameFontSize newSizeData =  Tools.getFontSize(getUnityActivity());
            String sizeValue = "normal";
            if(newSizeData == NormalDefine.GameFontSize.FONT_LARGE) {
                sizeValue = "larger";
            } else if(newSizeData == NormalDefine.GameFontSize.FONT_SMALL) {
                sizeValue = "smaller";
            }
            AnalyticsCenter.setTGANormal("u_font_size", sizeValue);
        } catch (Exception e) {
            LogCenter.eTest("init others failed");
        }

    }

    public void onStart() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both modules receive every activity result, whichever module started the request.
        getLoginCenter().onActivityResult(requestCode, resultCode, data);
        ShareCenter.onActivityResult(requestCode, resultCode, data);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onStop() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The activity may be null here, because no isInitSuc check is made before forwarding.
        StorageCenter.onRequestPermissionsResult(UnityActivity(), requestCode, permissions, grantResults);
    }

    public void onNewIntent(Intent intent) {
        // The new intent argument is not passed on; the intent info is read again from the stored
        // activity, and only when initialized.
        this.getIntentInfo();
    }

    public void onPause() {
        // Uses the stored activity; if it is gone, the overload below skips the ad pause.
        onPause(UnityActivity());
    }

    public void onPause(Activity activity) {
        if(activity != null) {
            getAdCenter().onPause(activity);
        }
    }

    public void onResume() {
        onResume(UnityActivity());
        // StorageCenter and ShareCenter get the stored activity even when it is null, while the ad
        // resume is skipped in that case.
        StorageCenter.onResume(UnityActivity());
        ShareCenter.onResume(UnityActivity());
    }

    public void onResume(Activity activity) {
        if(activity != null) {
            getAdCenter().onResume(activity);
        }
    }

    public void onLowMemory() {
        if (isInitSuc()) {
            // Sends an empty string as the argument, which the one-argument send2Unity overload
            // used by onTrimMemory also does.
            send2Unity("OnApplicationReceiveMemoryWarning", "");
        }
    }

    public void onTrimMemory() {
        if (isInitSuc()) {
            send2Unity("OnApplicationReceiveTrimMemory");
        }
    }

    public void onDestroy() {

    }

    public void onConfigurationChanged(Configuration newConfig) {
    }


    //---unity control part---
    private boolean isInitSuc() {
        // Both weak references must be set and still alive; if either one is missing, every
        // guarded call falls back.
        return (UnityActivity() != null) && (UnityPlayer() != null);
    }

    public void send2Unity(String method, String args) {
        if (isInitSuc()) {
            // UnitySendMessage calls the named method on the game object called
            // "(singleton)SDKManager", passing args as its single string parameter.
            UnityPlayer().UnitySendMessage("(singleton)SDKManager", method, args);
        }
    }

    public void send2Unity(String method) {
        if (isInitSuc()) {
            UnityPlayer().UnitySendMessage("(singleton)SDKManager", method, "");
        }
    }

    private void getIntentInfo() {
        if (isInitSuc()) {
            // Passes false, so this is treated as a repeat read, unlike the read at creation in
            // onCreate.
            getIntentcenter().getIntentInfo(UnityActivity(), false);
        }
    }

    public void Send2UnitySRDebuggerI(String str) {

    }

    public void Send2UnitySRDebuggerE(String str) {

    }

    public void initInstallSuccess()
    {

    }

    public void CopyToClipborad(String content)
    {
        // Empty content is ignored, while null content throws NullPointerException on isEmpty.
        if(content.isEmpty()) return;
        ClipboardManager clipboardManager =  (ClipboardManager)getUnityActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label",content));
    }

    public int GetTouchPoint()
    {
        // The cast requires the registered activity to be a UnityPlayerActivity, whose touchX and
        // touchY fields are read.
        UnityPlayerActivity activity = (UnityPlayerActivity)this.getUnityActivity();
        // Packs both coordinates into one int, e.g. x 540 and y 1200 give 5401200. The receiver
        // splits it back with division and remainder by 10000, which holds only while y stays
        // between 0 and 9999.
        return activity.touchX * 10000 + activity.touchY;
    }





}
