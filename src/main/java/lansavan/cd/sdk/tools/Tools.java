/*
 * Static helpers for the SDK: permission and debug-build checks, file copy, read and write,
 * JSON-to-Bundle conversion, package version and signature queries, device and locale details, and
 * identity ids. Most methods catch their own exceptions and return a fallback such as false, null,
 * "", -1 or 0 instead of throwing. Static state is shared across calls. isDebug caches the
 * debuggable flag for the no-argument isApkInDebug. UUId caches the persisted device id. GAID is
 * filled by initUserIdentify's background task, which falls back to getDeviceId.
 */
package lansavan.cd.sdk.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lansavan.cd.sdk.base.AsyncTaskExecutor;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.persistence.SharedPreferencesUtils;

@SuppressWarnings({"deprecation", "TryFinallyCanBeTryWithResources"})
public class Tools {
	// Tri-state cache: -1 not yet checked, 0 debuggable, 1 not debuggable, so 0 means true here.
	private static int isDebug = -1;
	public static boolean checkPermission(Context ctx, String per) {
        return ContextCompat.checkSelfPermission(ctx, per) == PackageManager.PERMISSION_GRANTED;
    }
	
	public static boolean isApkInDebug(Context context)
	{
		// After the first successful check the flag is never read again; if reading it throws, the
		// cache stays -1 and the next call retries.
		if(isDebug != -1)
			return (isDebug == 0);
		
		try
		{
			ApplicationInfo info = context.getApplicationInfo();
			
			if((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			{
				isDebug = 0;
				return true;
			}

			isDebug = 1;
			return false;
		}
		catch(Exception e)
		{
			return false;
		}		
	}

	// Reads only the cache, so this returns false until isApkInDebug(Context) has run and found
	// the debuggable flag.
	public static boolean isApkInDebug()
	{
		return (isDebug == 0);
	}
	
	/**
	 * 复制单个文件
	 *
	 * @param oldPath
	 *            String 原文件路径 如：c:/fqf.txt
	 * @param newPath
	 *            String 复制后路径 如：f:/fqf.txt
	 * @return boolean
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		// Copies in 1024-byte chunks, creating or overwriting newPath. A source that is missing,
		// not a regular file or unreadable writes nothing and returns false.
		try {
			int byteread = 0; // 读取的字节数
			File oldfile = new File(oldPath);
			if (oldfile.exists() && oldfile.isFile() && oldfile.canRead()) { //文件存在时
				FileInputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buff = new byte[1024];
				while ( (byteread = inStream.read(buff)) != -1) {
					fs.write(buff, 0, byteread);
				}
				inStream.close();
				fs.flush();
				fs.close();
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean write2File(String data_base64, String file_path)
	{
		boolean result = false;
		try {
			File fp = new File(file_path);
			// Malformed input makes decode throw IllegalArgumentException before the file is
			// opened, and false is returned.
			byte[] data = Base64.decode(data_base64, Base64.DEFAULT);
			// Creates or truncates the target file, then writes all decoded bytes in one call.
			FileOutputStream fos = new FileOutputStream(fp);
			fos.write(data);
			fos.close();
			result = true;
		} catch (IOException | IllegalArgumentException e) {
			LogCenter.e("File write failed: " + e.toString());
		}
		
		return result;
	}
	
	public static boolean write2FileUTF8(String text, String file_path)
	{
		boolean result = false;
		try {
			File fp = new File(file_path);
			FileOutputStream fos = new FileOutputStream(fp);
			// The text is written as-is (platform default charset), not decoded.
			fos.write(text.getBytes());
			fos.close();
			result = true;
		} catch (IOException e) {
			LogCenter.e("File write failed: " + e.toString());
		}
		
		return result;
	}
	
	// Maps each top-level JSON field to a typed Bundle entry. Integer, Long, Float and Double keep
	// their type, BigDecimal becomes a double, and anything else is stored as its toString text.
	// For example, {"a":1,"c":[1],"d":true} gives putInt a=1, putString c="[1]" and putString
	// d="true".
	public static Bundle jsonString2Bundle(String json)
	{
		// Null or empty input returns null rather than an empty Bundle.
		if(json == null || json.isEmpty())
			return null;
		Bundle result = new Bundle();
		try {
			// A parse or conversion failure is caught here, and the caller gets the Bundle with
			// whatever keys were added before it; that Bundle is empty if parsing itself failed.
			try {
				Map<String, Object> firebase_extra = JSON.parseObject(json);
				Set<String> keys = firebase_extra.keySet();
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					Object o = firebase_extra.get(key);
					// Null values are skipped, so the key is absent from the Bundle.
					if(o == null)
					{
					}
					else if(o instanceof Integer)
					{
						result.putInt(key, Integer.valueOf(o.toString()));
					}
					else if(o instanceof Long)
					{
						result.putLong(key, Long.valueOf(o.toString()));
					}
					else if(o instanceof Float)
					{
						result.putFloat(key, Float.valueOf(o.toString()));
					}
					else if(o instanceof Double)
					{
						result.putDouble(key, Double.valueOf(o.toString()));
					}
					else if(o instanceof BigDecimal)
					{
						result.putDouble(key, ((BigDecimal) o).doubleValue());
					}
					else
					{
						result.putString(key, o.toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {}
		return result;
	}
	
	// Returns -1 if the package lookup fails. From API 28 the full long version code is read;
	// older platforms only have the int field.
	public static long getAppVersionCode(Context context) {
		long appVersionCode = -1;
		PackageManager pm = context.getApplicationContext().getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				appVersionCode = pi.getLongVersionCode();
			} else {
				appVersionCode = pi.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionCode;
	}


	// Returns an empty string when the package lookup fails.
	public static String getAppVersionName(Context context)
	{
		String versionName = "";
		PackageManager pm = context.getApplicationContext().getPackageManager();
		PackageInfo pi = null;
		try {
			//第二个参数获取版本信息  这里可以写0 或者 GET_ACTIVITIES
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public static int getShareIntData(Context context, String key)
	{
		// Shares the "LansavanGame" preferences file with saveShareIntData; a key never saved reads
		// as 0.
		SharedPreferences sharedPref = context.getSharedPreferences("LansavanGame", Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			return sharedPref.getInt(key, 0);
		}
		
		return 0;
	}
	
	// commit() writes synchronously, so the value is persisted by the time this returns.
	public static void saveShareIntData(Context context, String key, int value) {
		//保存数据 
		//第二个参数就是获得操作的权限，因为这不是关键，直接传入Context.MODE_PRIVATE就可以了
		SharedPreferences sharedPreferences = context.getSharedPreferences("LansavanGame", Context.MODE_PRIVATE);  
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putInt(key, value);  
				editor.commit();
			}
		}
    }

    // Reads the whole file into memory in 1024-byte chunks. Returns null if the path is not a
    // regular file or an IOException occurs.
    public static byte[] readFile(File file) {
		byte[] data = null;
		if (file.isFile()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				byte[] temp = new byte[1024];
				int buff_size = 0;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((buff_size = fis.read(temp)) != -1) {
					bos.write(temp, 0, buff_size);
				}
				fis.close();
				data = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("文件不存在！");
		}
		return data;
	}

	/**
	 * 按照路径读取txt文件
	 */
	public static String readFile(String filePath) {
		String result = "";
		try {
			InputStream is = new FileInputStream(filePath);
			int size = is.available();

			// Read the entire file into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			result = new String(buffer, "UTF-8");
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isTablet(Activity context) {

		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony radio counts as a tablet. Otherwise the answer comes from the
		// isTablet bool resource, which can vary with resource qualifiers.
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		return context.getResources().getBoolean(R.bool.isTablet);
	}

	
	public static boolean isFileExist(String absolute_path)
	{
		return new File(absolute_path).exists();
	}
	
	// Holds the advertising id, or the device id fallback. It stays empty until initUserIdentify's
	// background task finishes.
	public static String GAID = "";
	
	/**
	 * GetWebView:WebView Chromium 版本
	 * GetChrome:Google Chrome 版本
	 */
	public static String GetWebviewVersion(Activity context) {
		return extractValueByWords(WebSettings.getDefaultUserAgent(context), "Version/");
    }

	public static String GetChromeVersion(Activity context) {
		return extractValueByWords(WebSettings.getDefaultUserAgent(context), "Chrome/");
	}

	// Returns the text after the first occurrence of keyword, up to the next space. For "...
	// Chrome/1.2 Mobile", begin points just past "Chrome/" and end at the following space, giving
	// "1.2". A value that is the last token has no trailing space, so indexOf gives -1 and "" is
	// returned.
	private static String extractValueByWords(String userAgent, String keyword)
	{
		if(userAgent == null || !userAgent.contains(keyword))
			return "";

		final int begin = userAgent.indexOf(keyword) + keyword.length();
		final int end = userAgent.indexOf(" ", begin);
		// Also rejects an empty value, where a space directly follows the keyword.
		if(end > begin)
		{
			return userAgent.substring(begin, end);
		}
		else
			return "";
	}

	public static String getSysCountry ()
	{
		return Locale.getDefault().getCountry();
	}

	// Process-wide cache of the device id. getDeviceId is synchronized, so concurrent callers,
	// including initUserIdentify's background task, create at most one id.
	private static String UUId = "";
	public static synchronized String getDeviceId(Context context)
	{
		if(context == null)
			return "";
		
		// On the first call, d_id is loaded from the app_data preferences. If none is stored, a
		// random UUID is generated and saved, so the same id is returned on later launches.
		if(TextUtils.isEmpty(UUId))
		{
			SharedPreferencesUtils spf = new SharedPreferencesUtils(context, "app_data");
			UUId = spf.get("d_id", "");
			if (TextUtils.isEmpty(UUId)) 
			{                  
				UUId = UUID.randomUUID().toString();
				spf.put("d_id", UUId);
				spf.apply();
			}
		}
		return UUId;
	}
	
	// True when the package manager returns info for that package name; any lookup failure reads
	// as not installed.
	public static boolean isAppInstalled(Context context, String name)
	{		
		try
		{
			context.getPackageManager().getPackageInfo(name, 0);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * md5 hash
	 */
	public static String getMD5(String msg) {
		try {
			MessageDigest dg = MessageDigest.getInstance("MD5");
			dg.update(msg.getBytes());
			
			StringBuffer hexString = new StringBuffer();
			byte[] bytes = dg.digest();
			
			for (int i = 0; i < bytes.length; i++) {
                int c = bytes[i] & 0xFF;
                if (c < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(c));
            }
			
			return hexString.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 获取APK签名
	 */
	@SuppressLint("PackageManagerGetSignatures")
	public static String getSignature(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
	                context.getPackageName(), PackageManager.GET_SIGNATURES);
	        return getMD5(packageInfo.signatures[0].toCharsString());
	    } catch (Exception e) {
	    	return "";
	    }
	}

	// Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5 =
	// 28.0, giving 28 px. A null context yields 0.
	public static int dp2px(Context ctx, float dp) {
		if (ctx == null) {
			return 0;
		}

		float density = ctx.getResources().getDisplayMetrics().density;
		return (int)(dp * density + 0.5f);
	}

	public static String getPhoneModel ()
	{
		return android.os.Build.MODEL;
	}

	// Compares the system font scale with 1.0. Above 1.0 gives FONT_LARGE and below gives
	// FONT_SMALL. Exactly 1.0, or a missing setting, stays FONT_NORMAL.
	public static NormalDefine.GameFontSize getFontSize(Context context)
	{
		NormalDefine.GameFontSize fontSize = NormalDefine.GameFontSize.FONT_NORMAL;
		try {
			float size = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
			if (size > 1.0f)
			{
				fontSize = NormalDefine.GameFontSize.FONT_LARGE;
			}
			else if (size < 1.0f)
			{
				fontSize = NormalDefine.GameFontSize.FONT_SMALL;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return  fontSize;
	}

	public static void initUserIdentify(Context context)
	{
		// Returns at once without waiting. The task reads the outer context parameter rather than
		// its contexts argument, and GAID is set only when the task completes.
		new AsyncTaskExecutor<Context, String>()
		{
			@Override
			public String doInBackground(Context[] contexts) {
				try
				{
					// Runs in the background because fetching the advertising id blocks. An empty
					// id, or a failed lookup, falls back to the persisted device id.
					GAID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
					if (TextUtils.isEmpty(GAID))
					{
						GAID = getDeviceId(context);
					}
					LogCenter.eTest("GAID: " + GAID);
				}
				catch(Exception e)
				{
					GAID = getDeviceId(context);
				}
				return null;
			}
		}.execute(new Context[]{context});
	}
}
