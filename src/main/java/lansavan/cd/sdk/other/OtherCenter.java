/*
 * Serves as a facade of device, storage, app-info and intent helpers for a Unity game, mostly
 * passing each call to Tools, StorageCenter, IntentCenter or other SDK helpers. The class keeps no
 * fields, so calls share no state and can come in any order; each one takes the Activity or helper
 * object it needs as an argument. Gallery saves report back asynchronously through
 * SDKManager.send2Unity under a named message, while the other methods return at once. Several
 * queries return sentinel values such as -1, an empty string or false when the system call fails,
 * rather than throwing.
 */
package lansavan.cd.sdk.other;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.analytics.AnalyticsCenter;
import lansavan.cd.sdk.intent.IntentCenter;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.storage.StorageCenter;
import lansavan.cd.sdk.storage.StorageQueryUtil;
import lansavan.cd.sdk.tools.HookInspect;
import lansavan.cd.sdk.tools.Tools;
import lansavan.cd.sdk.vibrator.VibratorCenter;
import lansavan.cd.sdk.wallpaper.WallPaperCenter;

@SuppressWarnings("SpellCheckingInspection")
public class OtherCenter {
    public OtherCenter(){
        new Timer();
    }

    public int GetEnterType(IntentCenter intentCenter){
        return intentCenter.getLaunchType();
    }

    public String GetEnterArgs(IntentCenter intentCenter){
        return intentCenter.getLaunchContent();
    }

    public boolean WriteFile(String path, String msg){
        return Tools.write2File(msg,path);
    }

    /**
     * 保存图片
     * @param bitmap
     */
    public void SavePicture(final Activity activity, final byte[] bitmap){



        // The save runs asynchronously, so this method returns before it finishes; the result code
        // arrives later in the callback and is forwarded as a string to the Unity message
        // "OnSaveToPhotoAlbumResultMessage".
        StorageCenter.saveImageToGallery(activity, bitmap, errorCode ->
                SDKManager.getInstance().send2Unity("OnSaveToPhotoAlbumResultMessage",String.valueOf(errorCode)));
    }

    /**
     * 保存图片
     * @param bitmap
     */
    public void SavePicture(final Activity activity, final String filename, final byte[] bitmap){


        // Reports the result the same way as the two-argument overload, but passes the caller's
        // file name to StorageCenter.
        StorageCenter.saveImageToGallery(activity, filename, bitmap, errorCode ->
                SDKManager.getInstance().send2Unity("OnSaveToPhotoAlbumResultMessage",String.valueOf(errorCode)));
    }

    /**
     * 保存视频
     * @param filePath
     */
    public void SaveVideo(final Activity activity, final String filePath){

        StorageCenter.saveVideoToGallery(filePath, activity, errorCode -> {
            String result = "";
            // Unity receives an empty string for errorCode 1 and "2" for any other code, so codes
            // 0 and 3 both arrive as "2".
            if(errorCode == 1){
                result = "";
            }else {
                result = "2";
            }

            SDKManager.getInstance().send2Unity("OnSaveVideoToAlbumResultMessage",result);
        });

    }

    public void ApplyStoragePermission(Activity activity){


    }

    /**
     * 设置壁纸
     * @param activity
     * @param path
     */
    public boolean SetWallPaper(Activity activity,String path){

        // A null or empty path returns false before WallPaperCenter is called.
        if(TextUtils.isEmpty(path))
            return false;

        // Any exception while applying the wallpaper is reported as false instead of reaching the
        // caller.
        try {
            return WallPaperCenter.SetWallPaper(path,activity);
        }catch (Exception e){
            return false;
        }
    }

    public void  ShowSystemMsgWindow(Activity activity, String title, String msg){
        // Only msg is shown, in a short toast, and it is also written to the test log; title does
        // not appear.
        Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();

        LogCenter.eTest("call system window: " + msg);
    }


    public String GetFbBuffer(IntentCenter intentCenter){
        return intentCenter.getFbReceiveBuffer();
    }


    public boolean IsInstallApp(Activity activity,String pkname){
        return Tools.isAppInstalled(activity,pkname);
    }

    public long GetDeviceTotalBytes(Activity activity){
        return StorageQueryUtil.queryWithStorageManager(activity);
    }

    public boolean IsHook(Activity activity){
        // In a debuggable build the hook check is skipped and false is returned, so HookInspect
        // runs only for non-debug builds.
        if(Tools.isApkInDebug(activity)){
            return false;
        }else {
            return HookInspect.isHooked(activity);
        }

    }

    public String GetSignature(Activity activity){
        // Debuggable builds write the signature to the log and return an empty string; only
        // non-debug builds return the signature to the caller.
        if(Tools.isApkInDebug(activity)){
            LogCenter.eTest("signature: " + Tools.getSignature(activity));
            return "";
        }else{
            return Tools.getSignature(activity);
        }

    }

    public void ForceExit(){
        System.exit(0);
    }

    public void BeginSavePicture(){

    }

    public void SavePicture(Activity activity,String extension,int limit,int quality){

    }


    public boolean CheckStoragePermission(Activity activity){
        return Tools.checkPermission(activity,"android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public int GetOSIntVersion(){
        return Build.VERSION.SDK_INT;
    }

    public String GetOSVersion(){
        return Build.VERSION.RELEASE ;
    }

    /**
     * 程序的版本号
     */
    public String GetAppVersion(Activity activity) {
        String version =  Tools.getAppVersionName(activity);
        // A null or empty version name becomes the literal "empty", so callers never receive null
        // here.
        return version == null || version.isEmpty() ? "empty" : version;
    }

    public long GetAppVersionCode(Activity activity) {
       return Tools.getAppVersionCode(activity);
    }


    public String GetSDKVersion(Activity activity){
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns "Unknown" only when the package lookup failed; otherwise it returns the
        // meta-data string under the key as written, which is null if that key is absent.
        return applicationInfo != null ? applicationInfo.metaData.getString("vvvvvvvv") : "Unknown";
    }


    /**
     * 打开Email
     * @param c
     * @param mailto
     * @param mailsubject
     * @param mailbody
     */
    public void SendAndroidEMail(Activity c, String mailto, String mailsubject, String mailbody) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
        // one-element array.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailsubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mailbody);

        Intent mailer = Intent.createChooser(sendIntent, "Please select a mail type");
        mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app can take the chooser, the exception is printed and the method returns quietly.
        try {
            c.startActivity(mailer);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void TurnToRate(Activity mUnityActivity){
        String str = mUnityActivity.getPackageName();
        try {
            // The market: scheme is tried first; when no app handles it, the
            // ActivityNotFoundException triggers the web store page for the same package id, and
            // that second launch is not guarded.
            mUnityActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + str)));
        } catch (ActivityNotFoundException anfe) {
            mUnityActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + str)));
        }
    }

    public void vibrator(Activity activity,VibratorCenter vibratorCenter,int times){
        // Only the third argument depends on the input, at 35 per unit: times 3 passes 105. The
        // other arguments are fixed values.
        vibratorCenter.makeVibrator(activity, 100, times * 35, 1, 14);
    }

    public long GetFreeStorageSpace(){
        // -1 remains the result below API 18 or when StatFs throws, so callers should treat a
        // negative value as unknown.
        long availableSize = -1;
        try{
            // Measures the internal data partition, not external storage.
            StatFs sf = new StatFs(Environment.getDataDirectory().getPath());

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                availableSize = sf.getAvailableBytes();

        }catch (Throwable e){
            LogCenter.e(e.getMessage());
        }

        return availableSize;
    }


    public long GetFreeMemorySpace(Activity activity){
        // Returns availMem in bytes, or -1 if the memory query throws.
        long availableSize = -1;
        try{
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            availableSize = mi.availMem;
        }catch (Exception e){
            LogCenter.e(e.getMessage());
        }
        return availableSize;
    }



    /**
     * 打开网页
     * @param c
     * @param url
     */
    public void OpenUrl(Activity c, String url){
        String FACEBOOK_URL = "https://www.facebook.com/" + url;
        Intent intent = null;
        String facebookUrl = "";
        try {
            // Throws when the Facebook app is not installed
            c.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            facebookUrl = "fb://page/" + url;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            LogCenter.e("used one");
        } catch (Exception e) {
            facebookUrl = FACEBOOK_URL;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            LogCenter.e("used two");
        }
        // startActivity sits outside the try, so if no app handles the chosen URI the exception
        // reaches the caller.
        c.startActivity(intent);

        LogCenter.e("call by native");

    }

    public void saveAppsflyerBuffer(String str){

    }

    public String getDeepLinkInfo(Activity activity, IntentCenter mIntentCenter){
        return "";
    }



    public String GetDetailInfoFromFacebook(IntentCenter intentCenter){
        return intentCenter.getFbReceiveOriData();
    }


    /**
     * 返回文件保存路径
     */
    public String GetAvailablePath(){
        String path = "";
        try{
            // An empty string is returned when external storage is not mounted or the check
            // throws.
            if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
                path = Environment.getExternalStorageDirectory().getPath();
        }catch (Exception e){
            e.printStackTrace();
        }

        return path;
    }

    public boolean isLowDevice(Activity activity){

        // Every device at API 26 or lower counts as low-end, whatever its RAM.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O){
            return true;
        }

        try{
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

            activityManager.getMemoryInfo(mi);

            // 4L * 1024^3 = 4294967296 bytes; the L suffix keeps the product in long, which int
            // arithmetic would overflow. A device reporting exactly 4 GiB counts as low, one
            // reporting 6 GiB does not.
            if(mi.totalMem <= 4L * 1024 * 1024 * 1024){
                return true;
            }

            return false;
        }catch (Exception e){
            LogCenter.e(e.getMessage());
        }

        return false;

    }

    public String GetUserId(Activity activity){
        return AnalyticsCenter.getUserDistinctId();
    }


    public int GetPXByDP(Activity activity,int dp){
        return Tools.dp2px(activity,dp);
    }


    public String GetRecomentdation(Activity activity){
        Map<String,String> map = new HashMap<>();
        // fastjson serializes the map as a flat object of four string fields, such as
        // {"OSType":"Android",...}; HashMap fixes no key order.
        map.put("DistinctId",GetUserId(activity));
        map.put("CountryCode",Tools.getSysCountry());
        map.put("DeviceModel",Tools.getPhoneModel());
        map.put("OSType","Android");
        return JSON.toJSONString(map);
    }

    public boolean GetPushState(Activity activity){
        // From API 26, an importance of IMPORTANCE_NONE means notifications are off; older
        // versions ask areNotificationsEnabled instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return (NotificationManagerCompat.from(activity).getImportance() !=
                    NotificationManager.IMPORTANCE_NONE);
        } else {
            return  NotificationManagerCompat.from(activity).areNotificationsEnabled();
        }
    }

    public void Log(String msg){
        LogCenter.eTest(msg);
    }

}
