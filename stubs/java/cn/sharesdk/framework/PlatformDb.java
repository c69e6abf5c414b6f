/** Stand-in for ShareSDK's per-platform account store: the signed-in user of a Platform. */
package cn.sharesdk.framework;

public class PlatformDb {

	String userId;
	String userName;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/** No avatar is kept. */
	public String getUserIcon() {
		return null;
	}
}
