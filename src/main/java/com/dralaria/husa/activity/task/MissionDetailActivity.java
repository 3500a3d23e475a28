/*
 * Shows one mission's details and lets a logged-in user sign up for it. initData takes the mission
 * id and title from the launching Intent and posts the id for the detail JSON. The success
 * callback fills the header views, builds the WebView page from the rw.html asset, and sets the
 * sign-up button from the mission's date window and lingQu flag. Tapping the button either shows
 * the login pop-up or posts the sign-up request, and a successful sign-up greys the button through
 * changeBMbtn. The title-bar share button sends a link built from missionId, and page script can
 * open the photo viewer through the myObj bridge.
 */
package com.dralaria.husa.activity.task;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.ui.ProgressWebView;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.RewardType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 任务详情
 * 1 我要报名 还未报名待报名
 * 2 任务未开始  报名未开始  灰色
 * 3 我已报名  已报名成功  灰色
 * 4. 报名已过期  报名已过期  灰色
 *
 */
public class MissionDetailActivity extends BaseActivity {

    /**
     * Clicks reach widgetClick because click is true. The label, colours and clickability are set
     * later from the detail response or from a successful sign-up.
     */
    @BindView(click = true, id = R.id.btn_mission_detail_bm)
    private Button bmBTN;
    @BindView(id = R.id.wv_mission_detail)
    private ProgressWebView contentWV;
    @BindView(id = R.id.iv_item_rw_content_icon)
    private ImageView iconIV;
    @BindView(id = R.id.wv_mission_detail_requirement)
    private TextView requirementTV;
    @BindView(id = R.id.tv_item_rw_content_reward)
    private TextView rewardTV;
    @BindView(id = R.id.tv_item_rw_content_time)
    private TextView timeTV;
    @BindView(id = R.id.tv_item_rw_content_title)
    private TextView titleTV;

    /**
     * Created in initWidget. The sign-up click uses it whenever the user is not logged in.
     */
    private LoginPopWindow mLoginPopWindow;
    private String missionId = "";//任务id
    private String title = "";// 标题
    private String icon; // 图标
    /**
     * Holds the joined count from the response until setWebViewData rewrites it as joined/target.
     * For example, 3 and 10 become 3/10.
     */
    private String lingQuCount; // 参加人数
    private String personCount; // 到达参与人数
    private String startDate; // 开始时间
    private String endDate; // 结束时间
    private String reward; // 任务奖励
    /**
     * Holds the description text from RewardType's getDesc, not the raw value the server sent.
     */
    private String rewardType; // 类型
    private String requirement; // 要求说明

    /**
     * One client instance serves both the detail post and the sign-up post.
     */
    private KJHttp http = new KJHttp();
    private String TAG = MissionDetailActivity.class.getName();


    // 是否已登录
    private boolean isLogin = false;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_mission_detail);
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, and missionId is then sent as it
        // is.
        missionId = intent.getStringExtra("id");
        title = intent.getStringExtra("title");

        // Starts the detail post. The views are filled only inside its success callback.
        loadMissionDetailData();
        // 读取本地保存的登录状态
        isLogin = PreferenceHelper.readBoolean(this, "husa_config",
                "is_login");
    }

    // 处理点击事件
    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_title_right:
                shareMission();
                break;

            case R.id.btn_mission_detail_bm:
                // Read again on every click, so a login made after the screen opened is seen. The
                // value read in initData alone would not reflect it.
                isLogin = PreferenceHelper.readBoolean(this, "husa_config",
                        "is_login");
                if(!isLogin){
                    mLoginPopWindow.showAtLocation(bmBTN,
                            Gravity.LEFT, 0, 0);
                }else{
                    submitBM();
                }
                break;
        }
    }

    private void shareMission() {

        // Inserts missionId after the fixed d prefix of the page path. Once the detail response
        // has arrived, title holds the server's mission title rather than the Intent value.
        String url = String.format("http://203.0.113.10/app/mission/d%s.html",
                missionId);
        HuSaUtils.getInstance(this).showShare(title, "快来领任务", url);
    }

    /**
     * Posts the sign-up for missionId. If the response code equals the success string, the server
     * message is shown and the button switches to its registered state. Any other code shows the
     * server message, or a default failure text when there is none; unparsable JSON also shows the
     * default text. A transport failure is only logged.
     */
    private void submitBM() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", missionId);

        KJLoger.log(TAG, "=====================" + params.getUrlParams());

        http.post("http://203.0.113.10/app/mission/lingqu", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "===========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if ("000000".equals(code)) {
                        showToast(jsonObject.getString("msg"));
                        changeBMbtn(true);
                    } else {
                        showToast(jsonObject.optString("msg", "报名失败"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("报名失败");
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "===========" + strMsg);
            }
        });

    }

    /**
     * 获取任务详情
     */
    private void loadMissionDetailData() {

        // All the work happens in the success callback. A missing key or an unparsable date shows
        // a toast, a non-success code does nothing, and in every case views not yet updated keep
        // their previous state.
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", missionId);
        http.post("http://203.0.113.10/app/mission/detail", params, false,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        KJLoger.log(TAG, "===============" + t);
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            String code = jsonObject.getString("code");
                            if ("000000".equals(code)) {

                                JSONObject data = jsonObject
                                        .getJSONObject("data");

                                JSONObject missionInfo = data
                                        .getJSONObject("missionInfo");

                                JSONArray memberInfo = data
                                        .getJSONArray("memberInfo");

                                title = missionInfo.getString("title");
                                icon = missionInfo.getString("icon");
                                lingQuCount = missionInfo.getString("lingQuCount");
                                // 参与人数
                                personCount = missionInfo.getString("personCount");
                                String content = missionInfo
                                        .getString("content");

                                startDate = missionInfo.getString("startDate");
                                endDate = missionInfo.getString("endDate");

                                // The server's rewardType string is looked up through
                                // RewardType.valueOf. Its description is what gets displayed and
                                // substituted into the page.
                                rewardType = RewardType.valueOf(
                                        missionInfo.getString("rewardType"))
                                        .getDesc();

                                reward = missionInfo.getString("reward");
                                requirement = missionInfo
                                        .getString("requirement");

                                titleTV.setText(title);
                                timeTV.setText(String.format("任务时间：%s至%s", startDate, endDate));
                                rewardTV.setText(String.format("任务奖励：%s%s", reward, rewardType));

                                // Called before the dates are parsed, so the page is filled even
                                // if a date later fails to parse.
                                setWebViewData(content, memberInfo);

                                // Both dates are expected as yyyy-MM-dd and parse to midnight at
                                // the start of that day in the device's time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd");
                                Date startD = sdf.parse(startDate);
                                Calendar endCal = Calendar.getInstance();
                                endCal.setTime(sdf.parse(endDate));
                                // Moves the end to the start of the following day so the whole end
                                // day counts as open. An end of day D therefore closes at the
                                // midnight that begins D+1.
                                endCal.add(Calendar.DATE, 1);
                                Date endD = endCal.getTime();
                                Date currentDate = new Date();

                                boolean lingQu = missionInfo
                                        .getBoolean("lingQu");
                                // Before the start day the button is greyed and disabled. Inside
                                // the window changeBMbtn picks the label from lingQu, and after
                                // the extended end the button is greyed as expired.
                                if (currentDate.getTime() < startD.getTime()) {
                                    bmBTN.setText("任务未开始");
                                    bmBTN.setBackground(ContextCompat.getDrawable(
                                            MissionDetailActivity.this,
                                            R.drawable.com_sina_weibo_sdk_button_grey));
                                    bmBTN.setTextColor(ContextCompat.getColor(
                                            MissionDetailActivity.this,
                                            R.color.skin_changeskin_husa_g_bg));
                                    bmBTN.setClickable(false);
                                    bmBTN.setFocusable(false);
                                } else if (currentDate.getTime() > startD.getTime()
                                        && currentDate.getTime() < endD.getTime()) {
                                    changeBMbtn(lingQu);
                                } else if (currentDate.getTime() > endD.getTime()) {
                                    bmBTN.setText("报名已过期");
                                    bmBTN.setBackground(ContextCompat.getDrawable(
                                            MissionDetailActivity.this,
                                            R.drawable.com_sina_weibo_sdk_button_grey));

                                    bmBTN.setTextColor(ContextCompat.getColor(
                                            MissionDetailActivity.this,
                                            R.color.skin_changeskin_husa_g_bg));
                                    bmBTN.setClickable(false);
                                    bmBTN.setFocusable(false);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("获取任务详情失败");
                        } catch (ParseException e) {
                            e.printStackTrace();
                            showToast("获取任务详情失败");
                        }

                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        KJLoger.log(TAG, "===============" + strMsg);
                    }
                });
    }

    /**
     * Only true changes the look, greying and disabling the button. False just sets the sign-up
     * label and leaves the current background and clickability.
     */
    private void changeBMbtn(boolean lingQu) {
        if (!lingQu) {
            bmBTN.setText("我要报名");
        } else {
            bmBTN.setText("我已报名");
            bmBTN.setBackground(ContextCompat.getDrawable(MissionDetailActivity.this, R.drawable.com_sina_weibo_sdk_button_grey));
            bmBTN.setTextColor(ContextCompat.getColor(MissionDetailActivity.this, R.color.skin_changeskin_husa_g_bg));
            bmBTN.setClickable(false);
            bmBTN.setFocusable(false);
        }
    }

    /**
     * Reads the rw.html template, substitutes mission fields and member avatars for its &name&
     * markers, and loads the result into the WebView. An IOException or JSONException is only
     * printed, and the WebView is left unchanged.
     */
    private void setWebViewData(String webContent, JSONArray memberInfo) {
        try {
            InputStream in = getResources().getAssets().open("rw.html");

            InputStreamReader isr = new InputStreamReader(in,
                    "utf8");
            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String con = null;
            // Non-empty lines are joined with no separator and blank lines are dropped, so the
            // template cannot rely on line breaks between tokens.
            while (br.ready()) {
                con = br.readLine();
                if (!TextUtils.isEmpty(con)) {
                    sb.append(con);
                }
            }
            br.close();
            isr.close();

            KJLoger.log(TAG, "=====" + sb.toString());

            StringBuilder sImage = new StringBuilder();
            // Each member adds one img tag, with a default avatar when its icon is empty. A member
            // without an icon key throws and aborts the whole page.
            if (null != memberInfo && memberInfo.length() > 0) {
                for (int i = 0; i < memberInfo.length(); i++) {
                    String icon = memberInfo.getJSONObject(i).getString(
                            "icon");
                    if (null == icon || "".equals(icon)) {
                        icon = "http://image.app.example/default/name_ico.png";
                    }
                    sImage.append(String.format("<img src=\"%s\" alt=\"\">", TextUtils.htmlEncode(icon)));
                }
            }

            lingQuCount = lingQuCount + "/" + personCount;

            // Every text value is HTML-escaped before insertion except two. &photo& receives the
            // img markup built above, and &content& is inserted as raw HTML from the response.
            // &rs& and &ycj& both receive the joined/target text, and &image& takes the mission's
            // icon field rather than a member icon.
            String temp = sb.toString().replace("&money&", TextUtils.htmlEncode(reward)).toString()
                    .replace("&type&", TextUtils.htmlEncode(rewardType)).toString()
                    .replace("&time&", TextUtils.htmlEncode(String.format("%s至%s", startDate, endDate))).toString()
                    .replace("&rs&", TextUtils.htmlEncode(lingQuCount)).toString()
                    .replace("&tj&", TextUtils.htmlEncode(requirement)).toString()
                    .replace("&ycj&", TextUtils.htmlEncode(lingQuCount)).toString()
                    .replace("&image&", TextUtils.htmlEncode(icon)).toString()
                    .replace("&head&", TextUtils.htmlEncode(title)).toString()
                    .replace("&photo&", sImage.toString()).toString()
                    .replace("&content&", webContent);

            KJLoger.log(TAG, "=====" + temp.toString());
            // With a null base URL the markup loads without an origin page. The encoding passed is
            // UTF-8.
            contentWV.loadDataWithBaseURL(null, temp, "text/html",
                    Xml.Encoding.UTF_8.name(), null);
            // With a WebViewClient set, links followed inside the page load in this WebView
            // instead of being handed to another app.
            contentWV.setWebViewClient(new WebViewClient());

            // Exposes ShowPicSlidesJS to page script under the name myObj.
            contentWV.addJavascriptInterface(new ShowPicSlidesJS(), "myObj");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // titleTV is this screen's mission title view. It shows the generic heading until a
        // successful detail response sets the mission title.
        mLoginPopWindow = new LoginPopWindow(this);
        titleTV.setText("任务详情");
        rightTV.setText("");
        rightTV.setBackgroundResource(R.mipmap.ic_title_share);
    }

    /**
     * 显示图片的轮播功能
     *
     * @ClassName: ShowPicSlidesJS
     */
    private class ShowPicSlidesJS {
        /**
         * The annotation makes the method callable from page script on newer Android versions. The
         * script passes a JSON string holding a data array, plus the tapped index. The array goes
         * to PhotoLookActivity as a string, together with the index and isCanlooper set to false.
         * JSON without a data array is printed and nothing opens.
         */
        @JavascriptInterface
        public void fun1FromAndroid(String imageList, int index) {
            KJLoger.log(TAG, "======" + imageList);
            try {
                JSONObject jsonObject = new JSONObject(imageList);
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                Intent intent = new Intent(MissionDetailActivity.this,
                        PhotoLookActivity.class);

                intent.putExtra("imageList",
                        jsonArray.toString());
                intent.putExtra("index", index);
                intent.putExtra("isCanlooper", false);
                startActivity(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
