package com.dralaria.husa;

import android.content.Context;

import org.kymjs.kjframe.utils.PreferenceHelper;
import org.robolectric.RuntimeEnvironment;

/**
 * A logged-in member as the app keeps one: the husa_config entries that LoginPopWindow writes on
 * a successful login, with a token that the backend replacement handed out for the member.
 */
public final class Member {

    private Member() {
    }

    public static void logIn(String uid, String nickName) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.write(app, "husa_config", "login_token", Host.backend().login(uid));
        PreferenceHelper.write(app, "husa_config", "is_login", true);
        PreferenceHelper.write(app, "husa_config", "user_uid", uid);
        PreferenceHelper.write(app, "husa_config", "user_nickname", nickName);
        PreferenceHelper.write(app, "husa_config", "user_icon", "");
    }
}
