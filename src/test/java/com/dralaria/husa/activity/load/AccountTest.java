package com.dralaria.husa.activity.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralaria.husa.Host;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.MessageCoreActivity;
import com.dralaria.husa.activity.hsk.TopicMyListActivity;
import com.dralaria.husa.activity.me.FeedbackActivity;
import com.dralaria.husa.activity.me.UserCoreActivity;
import com.dralaria.husa.activity.task.MyMissionActivity;
import com.dralaria.husa.ui.LoginOkPopWindow;
import com.dralaria.husa.ui.LoginPopWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Log in (popup and LoginActivity), the logged-in menu and log out, register, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.backend().reset();
    }

    @Test
    public void homeLoginButtonLogsInAndTheHeaderIconThenOpensTheMenu() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.btn_home_login).performClick();
        submitLoginPopup(home, "13800000001", "123456");

        assertTrue(Host.await(home::isFinishing));
        assertTrue(PreferenceHelper.readBoolean(app, "husa_config", "is_login", false));
        assertEquals("1001", config("user_uid"));
        assertEquals("小撒", config("user_nickname"));
        assertEquals("300", config("user_hsb"));
        assertEquals("128.5", config("user_rmb"));
        assertFalse(config("login_token").isEmpty());

        HomeActivity again = (HomeActivity) Host.followStartedActivity(home);
        again.findViewById(R.id.ll_home_laber_hsk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.iv_hsk_usercore).performClick();
        PopupWindow menu = Host.latestPopup();
        assertTrue(menu instanceof LoginOkPopWindow);
        assertEquals("小撒", Host.text(menu.getContentView(), R.id.tv_home_login_ok_nicknam));
    }

    @Test
    public void wrongPasswordShowsTheBackendMessageAndStoresNothing() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.ll_home_laber_hsk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.iv_hsk_usercore).performClick();
        submitLoginPopup(home, "13800000001", "1234567");

        assertTrue(Host.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(home.isFinishing());
        assertFalse(PreferenceHelper.readBoolean(app, "husa_config", "is_login", false));
        assertNull(PreferenceHelper.readString(app, "husa_config", "login_token", null));
    }

    @Test
    public void loginActivityLogsInThroughItsPresenter() {
        LoginActivity login = logIn("13800000002", "654321");

        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1002", config("user_uid"));
        assertEquals("13800000002", config("user_mobile"));
    }

    @Test
    public void loadingDialogClosedWithTheBackKeyStaysClosedWhenTheAnswerComes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.setText(login, R.id.et_login_phone, "13800000002");
        Host.setText(login, R.id.et_login_pwd, "1234567");
        login.findViewById(R.id.btn_login_submit).performClick();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading.isShowing());
        loading.cancel();
        Host.settle();

        assertFalse(loading.isShowing());
        assertEquals("密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loggedInMenuOpensItsScreensAndLogOutLogsOut() {
        HomeActivity home = Host.logIn("13800000001", "123456");
        home.findViewById(R.id.btn_home_login).performClick();
        PopupWindow menu = Host.latestPopup();
        assertTrue(menu instanceof LoginOkPopWindow);
        View content = menu.getContentView();
        assertEquals("小撒", Host.text(content, R.id.tv_home_login_ok_nicknam));

        assertOpens(home, content, R.id.iv_home_login_ok_photo, UserCoreActivity.class);
        assertOpens(home, content, R.id.tv_my_hsk, TopicMyListActivity.class);
        assertOpens(home, content, R.id.tv_my_msg, MessageCoreActivity.class);
        assertOpens(home, content, R.id.tb_my_rw, MyMissionActivity.class);
        assertOpens(home, content, R.id.tb_my_yj, FeedbackActivity.class);

        content.findViewById(R.id.tb_my_out).performClick();
        assertTrue(home.isFinishing());
        assertFalse(PreferenceHelper.readBoolean(app, "husa_config", "is_login", false));
        assertNull(PreferenceHelper.readString(app, "husa_config", "login_token", null));
        writeVersionCode();
        HomeActivity again = (HomeActivity) Host.followStartedActivity(home);
        again.findViewById(R.id.btn_home_login).performClick();
        assertTrue(Host.latestPopup() instanceof LoginPopWindow);
    }

    @Test
    public void registerWithACodeThenTheNewMemberLogsIn() {
        RegisterUserInfoActivity info = userInfoStep("13900000009");
        assertEquals("13900000009", info.getIntent().getStringExtra("mobile"));
        assertEquals(1, PreferenceHelper.readInt(app, "husa_config", "request_checkcode_size", 0));
        Host.setText(info, R.id.et_register_info_nickname, "新邻居");
        Host.setText(info, R.id.et_register_info_pw, "pass1234");
        Host.setText(info, R.id.et_register_info_pw_again, "pass1234");
        info.findViewById(R.id.btn_register_info_submit).performClick();
        assertTrue(Host.await(info::isFinishing));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        Host.logIn("13900000009", "pass1234");
        assertEquals("新邻居", config("user_nickname"));
    }

    @Test
    public void registerRefusesAPhoneAlreadyRegistered() {
        RegisterPhoneCheckActivity check = registerScreen();
        Host.setText(check, R.id.et_register_phone, "13800000001");
        check.findViewById(R.id.btn_register_checkcode).performClick();

        assertTrue(Host.await(() -> "手机号已经存在".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(Host.backend().lastSmsCode("13800000001"));
        assertNull(PreferenceHelper.readString(app, "husa_config", "checkcode_token", null));
    }

    @Test
    public void registerRefusesAWrongCode() {
        RegisterPhoneCheckActivity check = registerScreen();
        requestCode(check, "13900000009");
        String code = Host.backend().lastSmsCode("13900000009");
        Host.setText(check, R.id.et_register_checkcode, code.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.btn_register_submit).performClick();

        assertTrue(Host.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(check.isFinishing());
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void registerRefusesTwoDifferentPasswords() {
        RegisterUserInfoActivity info = userInfoStep("13900000009");
        Host.setText(info, R.id.et_register_info_nickname, "新邻居");
        Host.setText(info, R.id.et_register_info_pw, "pass1234");
        Host.setText(info, R.id.et_register_info_pw_again, "pass4321");
        info.findViewById(R.id.btn_register_info_submit).performClick();

        assertEquals(app.getString(R.string.str_register_pw_no_equals),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.settle();
        assertFalse(info.isFinishing());
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void codeRequestsStopAtTheDailyLimit() {
        // Android's clock reads the wall time here (DateUtils.isToday), as on a phone
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        PreferenceHelper.write(app, "husa_config", "request_checkcode_size", 4);
        PreferenceHelper.write(app, "husa_config", "request_checkcode_time", String.valueOf(new Date().getTime()));
        RegisterPhoneCheckActivity check = registerScreen();
        Host.setText(check, R.id.et_register_phone, "13900000009");
        check.findViewById(R.id.btn_register_checkcode).performClick();

        assertEquals(app.getString(R.string.str_register_node_checkcode_overstep),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.settle();
        assertNull(Host.backend().lastSmsCode("13900000009"));
    }

    @Test
    public void forgottenPasswordIsReplacedAndOnlyTheNewOneLogsIn() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.btn_home_login).performClick();
        Host.latestPopup().getContentView().findViewById(R.id.tv_home_login_forgetpwd).performClick();
        ForgetPasswordActivity forget = (ForgetPasswordActivity) Host.followStartedActivity(home);
        Host.setText(forget, R.id.et_forgetpassword_phone, "13800000002");
        forget.findViewById(R.id.btn_forgetpassword_req_checkcode).performClick();
        assertTrue(Host.await(() -> PreferenceHelper.readString(app, "husa_config", "checkcode_token", null) != null));
        Host.setText(forget, R.id.et_forgetpassword_checkcode, Host.backend().lastSmsCode("13800000002"));
        Host.setText(forget, R.id.et_forgetpassword_pw, "newpass88");
        forget.findViewById(R.id.btn_forgetpassword_submit).performClick();
        assertTrue(Host.await(forget::isFinishing));

        logIn("13800000002", "654321", false);
        assertEquals("密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        logIn("13800000002", "newpass88");
    }

    // ---- helpers ----

    private void writeVersionCode() {
        PreferenceHelper.write(app, "banner_data", "version_code", "1");
    }

    /** The register screen, from the login popup's register link. */
    private RegisterPhoneCheckActivity registerScreen() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.btn_home_login).performClick();
        Host.latestPopup().getContentView().findViewById(R.id.tv_home_login_register).performClick();
        return (RegisterPhoneCheckActivity) Host.followStartedActivity(home);
    }

    private void requestCode(RegisterPhoneCheckActivity check, String phone) {
        Host.setText(check, R.id.et_register_phone, phone);
        check.findViewById(R.id.btn_register_checkcode).performClick();
        assertTrue(Host.await(() -> PreferenceHelper.readString(app, "husa_config", "checkcode_token", null) != null));
    }

    /** Register up to the second step: code requested, typed and verified. */
    private RegisterUserInfoActivity userInfoStep(String phone) {
        RegisterPhoneCheckActivity check = registerScreen();
        requestCode(check, phone);
        Host.setText(check, R.id.et_register_checkcode, Host.backend().lastSmsCode(phone));
        check.findViewById(R.id.btn_register_submit).performClick();
        assertTrue(Host.await(check::isFinishing));
        return (RegisterUserInfoActivity) Host.followStartedActivity(check);
    }

    private LoginActivity logIn(String phone, String pwd) {
        return logIn(phone, pwd, true);
    }

    /** Logs in on LoginActivity; waits for the answer. */
    private LoginActivity logIn(String phone, String pwd, boolean ok) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.setText(login, R.id.et_login_phone, phone);
        Host.setText(login, R.id.et_login_pwd, pwd);
        login.findViewById(R.id.btn_login_submit).performClick();
        if (ok) {
            assertTrue(Host.await(login::isFinishing));
            assertTrue(PreferenceHelper.readBoolean(app, "husa_config", "is_login", false));
        } else {
            Host.settle();
            assertFalse(login.isFinishing());
        }
        return login;
    }

    private void submitLoginPopup(Activity host, String phone, String pwd) {
        PopupWindow popup = Host.latestPopup();
        assertTrue(popup instanceof LoginPopWindow);
        View content = popup.getContentView();
        ((EditText) content.findViewById(R.id.et_home_login_phone)).setText(phone);
        ((EditText) content.findViewById(R.id.et_home_login_pwd)).setText(pwd);
        content.findViewById(R.id.btn_home_login_submit).performClick();
    }

    private void assertOpens(Activity home, View menu, int id, Class<? extends Activity> screen) {
        menu.findViewById(id).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }


    private String config(String key) {
        return PreferenceHelper.readString(app, "husa_config", key);
    }


}
