/**
 * Stand-in for a ShareSDK sign-in platform (not served here): no client app and no sign-in
 * service exist, so asking for the user reports an error. Tests sign a user in with signIn.
 */
package cn.sharesdk.framework;

public class Platform {

	private static final int ACTION_USER_INFO = 1;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** No client app here, so there is no single sign-on to choose. */
	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Signed in when an account is recorded. */
	public boolean isValid() {
		return db.userId != null;
	}

	public void removeAccount(boolean removeCookie) {
		db.userId = null;
		db.userName = null;
	}

	/** No client app of any platform is installed here. */
	public boolean isClientValid() {
		return false;
	}

	public void showUser(String account) {
		if (listener != null) {
			listener.onError(this, ACTION_USER_INFO, new IllegalStateException(
					"no sign-in service for " + name));
		}
	}

	/** Test hook: records a signed-in account. */
	public void signIn(String userId, String userName) {
		db.userId = userId;
		db.userName = userName;
	}
}
