/*
 * Side panel shown to a logged-in user, with the avatar, nickname and links to account screens.
 * The constructor inflates the layout, applies the window settings, then finds the widgets and
 * attaches this class as their click listener. Each call to showAtLocation first reloads the
 * nickname and avatar from the husa_config preferences. A tap dismisses the panel and routes by
 * view id to a screen launch, a dialer intent or logout. Logout clears husa_config and restarts
 * the host activity.
 */
package com.dralaria.husa.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.MessageCoreActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.hsk.TopicMyListActivity;
import com.dralaria.husa.activity.me.BalanceActivity;
import com.dralaria.husa.activity.me.FeedbackActivity;
import com.dralaria.husa.activity.me.SettingActivity;
import com.dralaria.husa.activity.me.UserCoreActivity;
import com.dralaria.husa.activity.task.MyMissionActivity;
import com.dralaria.husa.utils.HuSaUtils;

import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class LoginOkPopWindow extends PopupWindow implements View.OnClickListener {

    private static final String TAG = "com.dralaria.husa.ui.LoginOkPopWindow";
    /**
     * Inflated root of the panel. It is null until iniLayout runs, and every later setup step
     * reads it.
     */
    private View conentView;

    private TextView qbTV;
    private TextView hskTV;
    private TextView msgTV;
    private TextView rwTV;
    private TextView settinTV;
    private TextView yjTV;
    private TextView kfTV;
    private TextView aboutTV;
    private TextView outTV;
    private CircleImageView photoIV;
    private TextView nickNameTV;

    /**
     * Screen size in pixels, captured in iniSetting; the width sizes the panel.
     */
    private int w = 0;
    private int h = 0;
    /**
     * Host activity, used to read preferences, launch screens and be finished on logout.
     */
    private Activity context;

    @SuppressWarnings("deprecation")
    public LoginOkPopWindow(Activity context) {
        super(context);
        this.context = context;
        // The order matters here. iniLayout creates conentView, which iniSetting installs as the
        // content view and initWidget searches, so running either of those first would work on
        // null.
        iniLayout(context);
        iniSetting(context);
        initWidget();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Reloads the avatar and nickname on every show, so a panel built once still reflects
        // values written since. Only this show method is overridden, so other show paths would
        // skip the refresh.
        initData();
        super.showAtLocation(parent, gravity, x, y);
    }

    private void initData() {
        KJLoger.log(TAG, "====initDatainitDatainitData===");
        // These keys are written by the login popup and removed again when logout clears
        // husa_config.
        String nickName = PreferenceHelper.readString(context, "husa_config", "user_nickname");
        String icon = PreferenceHelper.readString(context, "husa_config", "user_icon");
        HuSaUtils.getInstance(context).loadImage2View(photoIV, icon);
        nickNameTV.setText(nickName);
    }

    /**
     * 初始化弹出窗口控件
     */
    private void initWidget() {
        photoIV = (CircleImageView) conentView.findViewById(R.id.iv_home_login_ok_photo);
        nickNameTV = (TextView) conentView.findViewById(R.id.tv_home_login_ok_nicknam);
        qbTV = (TextView) conentView.findViewById(R.id.tv_my_qb);
        hskTV = (TextView) conentView.findViewById(R.id.tv_my_hsk);
        msgTV = (TextView) conentView.findViewById(R.id.tv_my_msg);
        rwTV = (TextView) conentView.findViewById(R.id.tb_my_rw);
        settinTV = (TextView) conentView.findViewById(R.id.tb_my_setting);
        yjTV = (TextView) conentView.findViewById(R.id.tb_my_yj);
        kfTV = (TextView) conentView.findViewById(R.id.tb_my_kf);
        aboutTV = (TextView) conentView.findViewById(R.id.tb_my_about);
        outTV = (TextView) conentView.findViewById(R.id.tb_my_out);
        // Listeners are attached only after every view is found, because initEvent calls a method
        // on each field.
        initEvent();
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        qbTV.setOnClickListener(this);
        hskTV.setOnClickListener(this);
        msgTV.setOnClickListener(this);
        rwTV.setOnClickListener(this);
        settinTV.setOnClickListener(this);
        yjTV.setOnClickListener(this);
        kfTV.setOnClickListener(this);
        aboutTV.setOnClickListener(this);
        outTV.setOnClickListener(this);
        photoIV.setOnClickListener(this);
    }

    /**
     * 设置窗口的相关属性
     */
    @SuppressWarnings("deprecation")
    private void iniSetting(Activity context) {
        // The deprecated Display getters give the screen size in pixels. For example, a
        // 1080-pixel-wide screen yields a panel 864 pixels wide (1080 × 0.8).
        h = context.getWindowManager().getDefaultDisplay().getHeight();
        w = context.getWindowManager().getDefaultDisplay().getWidth();

        setContentView(conentView);
        setWidth((int) (w * 0.8));
        setHeight(LayoutParams.FILL_PARENT);
        // 设置弹出窗体可点击
        setFocusable(true);
        // Focusable plus outside-touchable, together with the background drawable set below, lets
        // a touch outside the panel dismiss it.
        setOutsideTouchable(true);
        // 刷新状态
        update();

        // Parsed as an ARGB colour string and used as the window background.
        ColorDrawable dw = new ColorDrawable(Color.parseColor("#88000000"));
        this.setBackgroundDrawable(dw);
    }

    /**
     * 获取弹出窗口布局文件
     */
    private void iniLayout(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's XML layout params are not applied. The
        // panel's size comes from iniSetting instead.
        conentView = inflater.inflate(R.layout.popup_home_login_ok, null);
    }

    @Override
    public void onClick(View view) {
        // The panel is dismissed before dispatch, so it closes on any tap. Each of the ten
        // registered views has its own case below.
        dismiss();
        switch (view.getId()) {
            case R.id.iv_home_login_ok_photo:
                goUserCore();
                break;
            case R.id.tv_my_hsk:
                goMyHsk();
                break;
            case R.id.tv_my_msg:
                goMyMsg();
                break;
            case R.id.tb_my_rw:
                goMyRW();
                break;
            case R.id.tb_my_yj:
                goFeedback();
                break;
            case R.id.tb_my_kf:
                goKf();
                break;
            case R.id.tb_my_out:
                outLogin();
                break;
            case R.id.tv_my_qb:
                goBalance();
                break;
            case R.id.tb_my_setting:
                goSetting();
                break;
            case R.id.tb_my_about:
                goAbout();
                break;
        }
    }

    private void goKf() {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //余额
    private void goBalance() {
        Intent intent = new Intent(context, BalanceActivity.class);
        context.startActivity(intent);
    }

    private void goSetting() {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    //关于我们, 与设置页打开的同一页面
    private void goAbout() {
        Intent intent = new Intent(context, RecommendWebActivity.class);
        // The page address is handed over in the "url" extra.
        intent.putExtra("url", "http://app.store.example/app/gywm");
        context.startActivity(intent);
    }

    //意见反馈
    private void goFeedback() {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    private void goMyHsk() {
        Intent intent = new Intent(context, TopicMyListActivity.class);
        context.startActivity(intent);
    }

    private void goMyRW() {
        Intent intent = new Intent(context, MyMissionActivity.class);
        context.startActivity(intent);
    }

    private void goMyMsg() {
        Intent intent = new Intent(context, MessageCoreActivity.class);
        context.startActivity(intent);
    }

    private void outLogin() {
        // Clears the whole husa_config file, not only the session. That removes the token, the
        // is_login flag and all user_* values written at login.
        PreferenceHelper.clean(context, "husa_config");
        // Finishes the host and starts a new instance of the same activity class, so the screen is
        // rebuilt after the preferences are cleared.
        context.finish();
        Intent intent = new Intent(context, context.getClass());
        context.startActivity(intent);
        dismiss();
    }

    private void goUserCore() {

        Intent intent = new Intent(context, UserCoreActivity.class);
        context.startActivity(intent);

    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
