/*
 * Shows invitation figures (people invited and profit) fetched from the server, and builds the
 * member's invite link from the stored uid. The screen offers links to copy, share or show as a QR
 * code, plus views of the invited-user list and a web page. initData gets the clipboard, starts
 * the request and fills the uid into shareInviteUrl. initWidget then shows that link as it stands,
 * so it carries the uid only when initData has already run. widgetClick routes each bound view to
 * its action, and all share and copy actions use the same formatted link.
 */
package com.dralaria.husa.activity.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class InviteActivity extends BaseActivity {

    @BindView(id = R.id.tv_invite_people_count)
    private TextView invitePeopleCountTV;
    @BindView(id = R.id.tv_invite_total_hsb)
    private TextView totalHsbTV;
    @BindView(id = R.id.tv_invite_share_url)
    private TextView shareUrlTV;

    @BindView(id = R.id.ll_invite_people_count, click = true)
    private LinearLayout peopleCountLL;
    @BindView(id = R.id.ll_invite_share_url, click = true)
    private LinearLayout shareUrlCopyLL;

    @BindView(id = R.id.iv_invite_hongbao, click = true)
    private ImageView hongbaoIV;
    @BindView(id = R.id.btn_invite_register, click = true)
    private Button inviteRegisterBTN;
    @BindView(id = R.id.tv_title_qrcode, click = true)
    private ImageView qrcodeIV;
    @BindView(id = R.id.iv_title_share, click = true)
    private ImageView shareIV;

    /**
     * Obtained in initData and used only by copyShareUrl.
     */
    private ClipboardManager myClipboard;
    private String TAG = "com.dralaria.husa.activity.me.InviteActivity";
    /**
     * The %s is replaced with the uid in initData. Formatting the field again would leave it
     * unchanged, because the placeholder is gone and String.format ignores extra arguments.
     */
    private String shareInviteUrl = "http://app.example/app/mobi/member/invitation?uid=%s";

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_invite);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(shareUrlCopyLL, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        loadData();
        // Falls back to an empty uid when none is stored.
        String uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
        shareInviteUrl = String.format(shareInviteUrl, uid);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText(getString(R.string.str_invite));
        shareUrlTV.setText(shareInviteUrl);
    }

    /**
     * 加载网络数据
     */
    private void loadData() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        http.post("http://app.example/app/invitation/my", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "=============" + t);
            }

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "==================" + jsonObject);
                // Reads "count" and "profit" from "data" into the two text views, and getString
                // throws if either is missing.
                JSONObject data = jsonObject.getJSONObject("data");
                invitePeopleCountTV.setText(data.getString("count"));
                totalHsbTV.setText(data.getString("profit"));
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "=================" + strMsg);
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        String url;
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_invite_people_count:
                goInviteUserList();
                break;
            // Copying needs myClipboard, which is set only in initData.
            case R.id.ll_invite_share_url:
                copyShareUrl();
                break;
            case R.id.iv_invite_hongbao:
                url = "http://app.example/app/invitation/idnexpage";
                intent = new Intent(this, RecommendWebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                break;
            // The register button and the title share icon both share the same invite link.
            case R.id.btn_invite_register:
            case R.id.iv_title_share:
                goShareInviteRegister();
                break;
            case R.id.tv_title_qrcode:
                showInviteQRCode();
                break;
        }
    }

    /**
     * 复制链接url
     */
    private void copyShareUrl() {
        ClipData myClip;
        // Plain text with no label, holding the formatted invite link.
        myClip = ClipData.newPlainText(null, shareInviteUrl);
        myClipboard.setPrimaryClip(myClip);
        showToast("复制成功");
    }

    /**
     * 跳转去邀请用户列表
     */
    private void goInviteUserList() {
        Intent intent = new Intent(this, InviteUserListActivity.class);
        startActivity(intent);
    }

    /**
     * 点击调用分享接口
     */
    private void goShareInviteRegister() {
        // Passes a fixed title, a fixed text and the invite link.
        HuSaUtils.getInstance(this).showShare("注册得奖励", "快来注册吧", shareInviteUrl);
    }

    /**
     * 显示二维码
     */
    private void showInviteQRCode() {
        // Opens the QR screen, which rebuilds the link from the stored uid itself.
        Intent intent = new Intent(this, InviteQRCodeActivity.class);
        startActivity(intent);
    }
}
