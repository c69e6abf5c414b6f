package cn.sharesdk.login;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/**
 * Login and registration callbacks; each returns a boolean to its caller.
 */
public interface OnLoginListener {
    /** Called when authorization succeeded */
    boolean onLogin(Platform platform, HashMap<String, Object> res);
    /** Called when Register succeeded */
    boolean onRegister(UserInfo info);
}
