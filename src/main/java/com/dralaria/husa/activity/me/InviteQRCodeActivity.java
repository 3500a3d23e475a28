/*
 * Shows the member's avatar, nickname and a QR image of their invite link, and lets the title's
 * right view share that link. initWidget formats the link from the stored uid, loads the avatar
 * and nickname from preferences, then calls loadData. That order matters, since the QR request
 * embeds the formatted link. initData only calls the base.
 */
package com.dralaria.husa.activity.me;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaUtils;

import org.kymjs.kjframe.KJBitmap;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class InviteQRCodeActivity extends BaseActivity {

    @BindView(id = R.id.iv_invite_qrcode_photo)
    private SimpleDraweeView userPhotoIV;
    @BindView(id = R.id.tv_invite_qrcode_nickname)
    private TextView nickNameTV;
    @BindView(id = R.id.iv_invite_qrcode)
    private SimpleDraweeView qrcodeIV;

    /**
     * The %s is filled with the stored uid in initWidget, before loadData reads the field.
     */
    private String shareInviteUrl = "http://app.example/app/mobi/member/invitation?uid=%s";

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_invite_qrcode);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(qrcodeIV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The right title view shows a share icon, and taps on it reach widgetClick.
        rightTV.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_title_share));

        String uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
        shareInviteUrl = String.format(shareInviteUrl, uid);

        // Read without a default, and the result is passed straight to the image loader and text
        // view.
        String userIcon = PreferenceHelper.readString(this, "husa_config", "user_icon");
        String nickName = PreferenceHelper.readString(this, "husa_config", "user_nickname");
        HuSaUtils.getInstance(this).useFrescoLoadImage2View(userPhotoIV, userIcon);
        nickNameTV.setText(nickName);
        titleTV.setText(getString(R.string.str_invite_qrcode));
        // Must follow the link formatting above, because the QR address embeds shareInviteUrl.
        loadData();
    }

    @Override
    public void initData() {
        super.initData();
    }

    /**
     * 加载二维码信息
     */
    private void loadData() {
        String qrcodeUrl = "http://app.example/qrcode?content=%s";
        // The full invite link becomes the value of the "content" query parameter.
        qrcodeUrl = String.format(qrcodeUrl, shareInviteUrl);
        KJBitmap kjBitmap = new KJBitmap();
        // A new KJBitmap is created on each call and fetches the image at qrcodeUrl into qrcodeIV.
        kjBitmap.display(qrcodeIV, qrcodeUrl);
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_title_right:
                goShareInviteRegister();
                break;
        }
    }

    /**
     * 点击调用分享接口
     */
    private void goShareInviteRegister() {
        // Shares with the same title, text and link as InviteActivity does.
        HuSaUtils.getInstance(this).showShare("注册得奖励", "快来注册吧", shareInviteUrl);
    }
}
