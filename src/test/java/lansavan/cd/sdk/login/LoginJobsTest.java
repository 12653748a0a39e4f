/*
 * Drives Google and Facebook sign-in through a faked sign-in screen and checks what each attempt
 * sends as OnLoginResultMessage. Each test starts signed out. A login call starts a screen for
 * result, screenReturns answers it, and last() parses the newest message. Cancelled attempts send
 * an empty string instead of JSON, and getLoginUserInfo resends the account that is signed in.
 */
package lansavan.cd.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import lansavan.cd.sdk.SdkTestBase;

public class LoginJobsTest extends SdkTestBase {
    @Before
    public void signedOut() {
        // Logging out before each test stops an account from an earlier test from answering
        // getLoginUserInfo.
        sdk.logoutClient(0);
    }

    /** Plays the sign-in screen the app started: returns the given account, or none. */
    private void screenReturns(String id, String name, String photo) {
        // Must follow a login call, because that call is what puts this screen on the
        // started-for-result list.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null id plays the user backing out: no result data, and RESULT_CANCELED instead of
        // RESULT_OK.
        Intent account = id == null ? null : new Intent()
                .putExtra("account_id", id).putExtra("account_name", name).putExtra("account_photo", photo);
        shadowOf(activity).receiveResult(screen, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, account);
    }

    private JSONObject last() throws Exception {
        List<String> messages = sent("OnLoginResultMessage");
        // Only the newest message is parsed; earlier ones from the same test stay in the list.
        return new JSONObject(messages.get(messages.size() - 1));
    }

    @Test
    public void signInReportsTheChosenAccountOrNothing() throws Exception {
        sdk.loginGoogle("");
        screenReturns("g-1", "Ann Lee", null);
        JSONObject google = last();
        assertEquals("g-1", google.getString("UserId"));
        assertEquals("Ann Lee", google.getString("UserName"));
        assertEquals("Google", google.getString("LoginPlatform"));
        assertEquals("Success", google.getString("LoginResult"));

        sdk.loginFacebook("");
        screenReturns("f-1", "Bo Chen", "content://pics/bo");
        JSONObject facebook = last();
        assertEquals("f-1", facebook.getString("UserId"));
        assertEquals("Facebook", facebook.getString("LoginPlatform"));
        assertEquals("content://pics/bo?width=100&height=100", facebook.getString("UserPhoto"));

        sdk.loginGoogle("");
        screenReturns(null, null, null);
        sdk.loginFacebook("");
        screenReturns(null, null, null);
        List<String> messages = sent("OnLoginResultMessage");
        // Two successes plus two cancellations give four messages, and the cancellations at
        // indices 2 and 3 are empty strings.
        assertEquals(4, messages.size());
        assertEquals("", messages.get(2));
        assertEquals("", messages.get(3));
    }

    @Test
    public void userInfoPrefersGoogleThenFacebookUntilLogout() throws Exception {
        sdk.loginFacebook("");
        screenReturns("f-2", "Cy Dee", null);
        sdk.getLoginUserInfo();
        assertEquals("f-2", last().getString("UserId"));
        sdk.loginGoogle("");
        screenReturns("g-2", "Di Eve", null);
        sdk.getLoginUserInfo();
        // With both accounts signed in, the Google one is reported even though Facebook signed in
        // first.
        assertEquals("g-2", last().getString("UserId"));

        // After logoutClient(1) answers true, the info request answers an empty string, so neither
        // account is left signed in.
        assertTrue(sdk.logoutClient(1));
        sdk.getLoginUserInfo();
        List<String> messages = sent("OnLoginResultMessage");
        assertEquals("", messages.get(messages.size() - 1));
    }
}
