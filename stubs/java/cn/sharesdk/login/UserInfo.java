/** Stand-in for ShareSDK's login-sample registration info (no members are used). */
package cn.sharesdk.login;

public class UserInfo {
}
