/*
 * Plain holder for a signed-in user's name, id, photo URL and platform.
 */
package lansavan.cd.sdk.login;

public class UserInfo {
    public enum LoginPlatform{
        Facebook,
        Google
    };
    public String UserName;
    public String UserId;
    public String UserProfileUrl;
    public LoginPlatform CurLoginPlatform;
}
