/*
 * Scans a QR code with the camera and, when the decoded text contains "mission", opens
 * MissionDetailActivity with the URL's id parameter and completed set to true, then finishes.
 * Spotting starts in initWidget, the camera runs between onStart and onStop, and the view is
 * released in onDestroy.
 */
package com.dralaria.husa.activity.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;

public class HusaScanActivity extends BaseActivity implements QRCodeView.Delegate {

  private static final String TAG = HusaScanActivity.class.getName();

  private QRCodeView mQRCodeView;

  @Override public void setRootView() {
    setContentView(R.layout.activity_scan);
  }

  @Override public void showLoadingPW() {
    mLoadingPW.showAtLocation(mQRCodeView, Gravity.CENTER, 0, 0);
  }

  @Override public void dismissLoadingPW() {
    mLoadingPW.dismiss();
  }

  @Override public void initWidget() {
    super.initWidget();
    // Must be assigned here, since showLoadingPW and the lifecycle overrides all use mQRCodeView.
    mQRCodeView = (ZXingView) findViewById(R.id.zv_scan);
    titleTV.setText("扫一扫");
    rightTV.setVisibility(View.GONE);
    mQRCodeView.setDelegate(this);
    mQRCodeView.startSpot();
  }

  @Override public void onScanQRCodeSuccess(String result) {
    vibrate();
    // An empty result still vibrates but keeps scanning.
    if (!TextUtils.isEmpty(result)) {
      mQRCodeView.stopSpot();
      if (result.contains("mission")) {
        Uri uri = Uri.parse(result);
        // getQueryParameter returns null when the URL has no id, and that null is passed on as the
        // extra.
        String missionID = uri.getQueryParameter("id");
        Intent intent = new Intent(this, MissionDetailActivity.class);
        intent.putExtra("id", missionID);
        intent.putExtra("completed", true);
        startActivity(intent);
        finish();
      } else {
        showToast("请扫描任务二维码！");
        // Any non-mission code shows a toast and leaves the screen, so the user must reopen it to
        // scan again.
        onBackPressed();
      }
    }
  }

  @Override public void onScanQRCodeOpenCameraError() {
    showToast("打开相机出错");
  }

  /**
   * 震动
   */
  private void vibrate() {
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    vibrator.vibrate(200);
  }

  @Override protected void onDestroy() {
    mQRCodeView.onDestroy();
    super.onDestroy();
  }

  @Override protected void onStart() {
    super.onStart();
    mQRCodeView.startCamera();
  }

  @Override protected void onStop() {
    mQRCodeView.stopCamera();
    super.onStop();
  }
}
