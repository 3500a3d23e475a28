package com.dralaria.husa.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

import org.kymjs.kjframe.utils.KJLoger;

/**
 * 语音输入: 用设备的语音识别 (SpeechRecognizer) 听一句话, 把识别出的第一条文字交给 OnSpeechResult.
 * 没有录音权限时先申请, 得到后再点一次开始.
 */
public class HusaSpeechManager implements RecognitionListener {

    private static final String TAG = "com.dralaria.husa.utils.HusaSpeechManager";

    /** 识别结果回调 **/
    public interface OnSpeechResult {
        void onResult(String onResult);
    }

    private Activity mActivity;

    private OnSpeechResult mOnSpeechResult;

    private SpeechRecognizer mSpeechRecognizer;

    public HusaSpeechManager(Activity activity, OnSpeechResult onSpeechResult) {
        mActivity = activity;
        mOnSpeechResult = onSpeechResult;
    }

    /** 开始听 **/
    public void startSpeech() {
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
            mSpeechRecognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        mSpeechRecognizer.startListening(intent);
    }

    /** 识别结果: 取第一条文字; 没有结果时不回调 **/
    @Override
    public void onResults(Bundle results) {
        releaseRecognizer();
        if (results == null) {
            return;
        }
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts != null && !texts.isEmpty()) {
            mOnSpeechResult.onResult(texts.get(0));
        }
    }

    @Override
    public void onError(int error) {
        KJLoger.log(TAG, "=====speech error=====" + error);
        releaseRecognizer();
    }

    private void releaseRecognizer() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
