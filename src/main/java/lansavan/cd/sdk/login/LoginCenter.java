/*
 * Handles Google and Facebook sign-in and reports every outcome to Unity as
 * "OnLoginResultMessage". init must run first: it builds the Google client that login uses and
 * registers the Facebook callback. The host activity must forward its onActivityResult here;
 * request code 9001 finishes Google sign-in, and every result also goes to the Facebook callback
 * manager. All paths, including getUserInfo's session check, end in onLoginCallback2Unity, which
 * sends a JSON user object or an empty string on failure.
 */
package lansavan.cd.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.tools.Tools;

public class LoginCenter {
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;

    public void init(final Activity activity) {
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            // Kept on the callback so the tracker can stop itself once a profile arrives.
            private ProfileTracker mProfileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                LogCenter.eTest("Login fb suc");
                Profile profile = Profile.getCurrentProfile();
                // Right after a successful login the current profile may still be null, so a
                // tracker waits for it rather than reporting failure at once.
                if (profile == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            if (currentProfile != null) {
                                mProfileTracker.stopTracking();
                            }
                            // Reports the profile current at the change; a change to null sends
                            // the empty failure message.
                            onLoginCallback2Unity(generateUserInfoFromFacebook(Profile.getCurrentProfile()));
                        }
                    };
                } else {
                    LogCenter.i("facebook - profile", profile.getFirstName());
                    onLoginCallback2Unity(generateUserInfoFromFacebook(profile));
                }
            }

            @Override
            public void onCancel() {
                LogCenter.eTest("login facebook cancel");
                onLoginCallback2Unity(null);
            }

            @Override
            public void onError(FacebookException e) {
                LogCenter.eTest("Login facebook error： " + e.getMessage());
                onLoginCallback2Unity(null);
            }
        });
    }

    /**
     * Checks for an existing session without any UI: a non-expired Google account wins, otherwise
     * the current Facebook profile is used, and with neither the empty failure message is sent.
     */
    public void getUserInfo(Context context) {
        UserInfo userInfo = null;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            userInfo = generateUserInfoFromGoogle(account);
        }
        if (userInfo == null) {
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                userInfo = generateUserInfoFromFacebook(profile);
            }
        }
        if (userInfo != null) {
            onLoginCallback2Unity(userInfo);
        } else {
            onLoginCallback2Unity(null);
        }
    }

    public void login(final Activity activity, final UserInfo.LoginPlatform platform) {
        switch (platform) {
            case Google:
                // 9001 must match the code onActivityResult checks to recognise the Google result.
                activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), 9001);
                break;
            case Facebook:
                // The result returns through onActivityResult to the callback registered in init;
                // only public_profile is requested.
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
                break;
        }
    }

    /**
     * Signs out of Google (when init has run) and Facebook, returning true unless a call throws.
     * Google sign-out runs as a task, so true means it started, not finished.
     */
    public boolean logout(int platformType) {
        boolean ret = false;
        try {
            if (mGoogleSignInClient != null) mGoogleSignInClient.signOut();
            LoginManager.getInstance().logOut();
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001) {
            UserInfo result = null;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException for a failed or cancelled sign-in; result then
                // stays null and the empty failure message is sent.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                result = generateUserInfoFromGoogle(account);
            } catch (ApiException e) {
                LogCenter.eTest("Google sign in failed: " +
                        GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
            }
            onLoginCallback2Unity(result);
        }
        // Runs for every request code, including 9001, so Facebook results reach the callback
        // registered in init.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private UserInfo generateUserInfoFromGoogle(GoogleSignInAccount acct) {
        if (acct == null) return null;
        // An expired account counts as none, so getUserInfo falls back to Facebook.
        if (acct.isExpired()) {
            return null;
        }
        UserInfo loginResult = new UserInfo();
        Uri profileUri = acct.getPhotoUrl();
        loginResult.UserId = acct.getId();
        loginResult.UserName = acct.getDisplayName();
        loginResult.UserProfileUrl = profileUri != null ? profileUri.toString() : "";
        loginResult.CurLoginPlatform = UserInfo.LoginPlatform.Google;
        return loginResult;
    }

    private UserInfo generateUserInfoFromFacebook(Profile profile) {
        if (profile == null) return null;
        UserInfo loginResult = new UserInfo();
        // Requests a 100 by 100 picture; a missing URI becomes an empty string rather than null.
        Uri profileUri = profile.getProfilePictureUri(100, 100);
        loginResult.UserId = profile.getId();
        loginResult.UserName = profile.getName();
        loginResult.UserProfileUrl = profileUri != null ? profileUri.toString() : "";
        loginResult.CurLoginPlatform = UserInfo.LoginPlatform.Facebook;
        return loginResult;
    }

    private void onLoginCallback2Unity(UserInfo result) {
        if (result != null) {
            if (Tools.isApkInDebug())
                LogCenter.eTest("login suc: " + JSON.toJSONString(result));
            JSONObject object = new JSONObject();
            try {
                object.put("UserName", result.UserName);
                object.put("UserId", result.UserId);
                object.put("UserPhoto", result.UserProfileUrl);
                object.put("LoginResult", "Success");
                object.put("LoginPlatform", result.CurLoginPlatform.toString());
            } catch (Exception e) {
                try {
                    object.put("LoginResult", "Failed");
                } catch (JSONException ie) {
                    ie.printStackTrace();
                }
                e.printStackTrace();
            }
            SDKManager.getInstance().send2Unity("OnLoginResultMessage", JSON.toJSONString(object));
        } else {
            LogCenter.eTest("login failed");
            // An empty payload is Unity's signal for cancel, error, failed sign-in or no session.
            SDKManager.getInstance().send2Unity("OnLoginResultMessage", "");
        }
    }
}
