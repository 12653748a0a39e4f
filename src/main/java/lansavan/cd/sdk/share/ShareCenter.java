/*
 * Shares an image or video file through the system share sheet using the Share2 library, and
 * reports outcomes to Unity through SDKManager.send2Unity. On Android 10 and above the file is
 * first copied into a new MediaStore entry, and that entry's content Uri is shared. Below Android
 * 10 a Uri for the original file is obtained from FileUtil. Each share is started with a request
 * code (791 for images, 792 for videos), which onActivityResult maps back to a Unity callback.
 * Static fields hold a pending type, path and activity that onResume and
 * checkStoragePermissionResult use to retry a share, and a native share that runs to its end
 * clears the pending path. shareImage and shareVideo wrap the native calls and send "0" on any
 * exception.
 */
package lansavan.cd.sdk.share;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.tools.Tools;

public class ShareCenter {
    /**分享内容类型*/
    private static String mCurShareContentType;
    /**分享路径缓存*/
    private static String mCurSharePath;
    /**
     * Activity on which checkStoragePermissionResult retries a pending share; nothing is retried
     * while it is null.
     */
    private static Activity mCurActivity;

    /**安卓原生 分享图片
     */
    public static void shareNativeImage(@Nullable Activity activity,
                                        @Nullable String imgPath) throws IOException {
        // A null activity or empty path returns silently, so shareImage sends no Unity callback in
        // this case.
        if (TextUtils.isEmpty(imgPath) || activity == null) return;
        // One MIME pattern serves both the FileUtil lookup and the share content type.
        String type = "image/*";

        Uri imageUri = null;
        //Android 10 及以上先写入 MediaStore 再分享
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // The source is decoded to a Bitmap and re-encoded as JPEG at quality 100 into
            // Pictures, so any decodable image (a PNG, for example) is shared as
            // share_<millis>.jpg.
            FileInputStream imageInputStream = new FileInputStream(imgPath);
            Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream);
            imageInputStream.close();
            ContentResolver contentResolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, String.format("share_%s.jpg", System.currentTimeMillis()));
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // A null Uri from insert, or a null output stream, makes requireNonNull throw a
            // NullPointerException to the caller; shareImage reports that as "0".
            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream imageOutputStream = contentResolver.openOutputStream(Objects.requireNonNull(imageUri));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, Objects.requireNonNull(imageOutputStream));
            imageOutputStream.close();
        }
        else{
            try{
                // If FileUtil throws, a plain file Uri built from the path is shared instead; the
                // video path has no such fallback.
                imageUri = FileUtil.getFileUri(activity, type, new File(imgPath));
            }
            catch (Exception e){
                imageUri = Uri.fromFile(new File(imgPath));
            }
        }

        if (imageUri != null) {
            Share2.Builder builder = new Share2.Builder(activity);
            builder.setContentType(type);
            // onActivityResult matches 791 and sends OnSharePictureResult.
            builder.setOnActivityResult(791);
            builder.setShareFileUri(imageUri);
            builder.setTitle("Share Image");
            builder.build().shareBySystem();
        }

        /** 清除缓存的分享路径*/
        mCurSharePath = null;
    }

    /**安卓原生 分享视频
     */
    public static void shareNativeVideo(@Nullable Activity activity,
                                        @Nullable String videoPath) throws IOException {
        // Same early return as the image path, with no callback sent.
        if (activity==null || TextUtils.isEmpty(videoPath)) return;
        String type = "video/*";

        Uri videoUri = null;
        //Android 10 及以上先写入 MediaStore 再分享
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // The whole file is read into memory and written unchanged into a new Movies entry
            // named share_<millis>.mp4, labelled video/mp4 whatever the source format.
            byte[] bytes = Tools.readFile(new File(videoPath));
            ContentResolver contentResolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, String.format("share_%s.mp4", System.currentTimeMillis()));
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream videoOutputStream = contentResolver.openOutputStream(Objects.requireNonNull(videoUri));
            videoOutputStream.write(bytes);
            videoOutputStream.close();
        }
        else{
            // Here a FileUtil exception is not caught, so it propagates; shareVideo reports it as
            // "0".
            videoUri = FileUtil.getFileUri(activity, type, new File(videoPath));
        }

        if (videoUri != null) {
            Share2.Builder builder = new Share2.Builder(activity);
            builder.setContentType("video/*");
            // onActivityResult matches 792 and sends OnShareVideoResult.
            builder.setOnActivityResult(792);
            builder.setShareFileUri(videoUri);
            builder.setTitle("Share Video");
            builder.build().shareBySystem();
        }

        /** 清除缓存的分享路径*/
        mCurSharePath = null;
    }

    /** 分享处理函数 */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only requestCode is checked, so any return from the share sheet counts as done: images
        // send an empty payload and videos send "1".
        if (requestCode == 791){
            SDKManager.getInstance().send2Unity("OnSharePictureResult", "");
        }
        else if (requestCode == 792){
            SDKManager.getInstance().send2Unity("OnShareVideoResult", "1");
        }
    }

    /** 存储权限请求结果处理 */
    public static void checkStoragePermissionResult(int requestCode){
        try{
            // Request code 1 is treated as the storage permission result, and the pending share is
            // retried on mCurActivity.
            if (requestCode == 1 && mCurActivity != null) {
                // If either pending value is empty, nothing is retried; an exception thrown here
                // is caught below and only printed.
                if (mCurShareContentType.isEmpty() || mCurSharePath.isEmpty()) return;
                if (mCurShareContentType == "image/*"){
                    shareNativeImage(mCurActivity, mCurSharePath);
                }
                else if (mCurShareContentType == "video/*"){
                    shareNativeVideo(mCurActivity, mCurSharePath);
                }
            }
            else{
                if (mCurShareContentType == "image/*") {
                    SDKManager.getInstance().send2Unity("OnSharePictureResult", "2");
                }
                else{
                    SDKManager.getInstance().send2Unity("OnShareVideoResult", "");
                }
            }
        }
        catch (Exception e){
            // Failures here are only printed and send no Unity callback.
            e.printStackTrace();
        }
    }

    /** 恢复时继续未完成的分享 */
    public static void onResume(Activity activity){
        if (activity == null) return;
        if (activity != null && !TextUtils.isEmpty(mCurSharePath) && Tools.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if( mCurShareContentType == "video/*") {
                LogCenter.eTest("恢复视频分享逻辑");
                try {
                    shareNativeVideo(activity, mCurSharePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                LogCenter.eTest("恢复图片分享逻辑");
                try {
                    shareNativeImage(activity, mCurSharePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 图片分享 */
    public static void shareImage(Activity activity, String imgPath){
        try{
            // The empty-path return sends no callback. Any exception from shareNativeImage,
            // including the requireNonNull failures, sends OnSharePictureResult "0".
            if (TextUtils.isEmpty(imgPath))
                return;
            shareNativeImage(activity,imgPath);
            // The path is logged only after the share sheet has been launched without an
            // exception.
            LogCenter.eTest("share imgPath: " + imgPath);
        }catch (Exception e){
            e.printStackTrace();
            SDKManager.getInstance().send2Unity("OnSharePictureResult", "0");
        }
    }

    /** 视频分享 */
    public static void shareVideo(Activity activity, String videoPath){
        try {
            // The empty-path return sends no callback. Any exception, including a FileUtil
            // failure, sends OnShareVideoResult "0".
            if (TextUtils.isEmpty(videoPath))
                return;
            shareNativeVideo(activity, videoPath);
            // The log label reads imgPath, but the value logged is the video path.
            LogCenter.eTest("share imgPath: " + videoPath);
        } catch (Exception e) {
            e.printStackTrace();
            SDKManager.getInstance().send2Unity("OnShareVideoResult", "0");
        }
    }
}
