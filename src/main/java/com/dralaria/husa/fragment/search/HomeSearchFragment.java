/*
 * Builds the search landing screen: a flow of coloured hot-search keyword chips and a list of
 * recommended threads. loadHotSearch merges locally stored and server keywords into a set and adds
 * one chip per entry, and tapping a chip passes its text to the OnSearchKeyWord listener.
 * loadHotThread stores the recommended threads in threadArray and posts the current shuaxin value
 * to the handler, which rebuilds the thread list. The refresh icon flips shuaxin between 1 and 2
 * and spins. 1.5 s later the handler shows the other half of the same threadArray, with no new
 * request.
 */
package com.dralaria.husa.fragment.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.bean.HotSearchBean;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.MyFlowLayout;
import com.dralaria.husa.utils.HuSaUtils;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class HomeSearchFragment extends BaseFragment {

    /**
     * kjframe's BindView binds these fields by id, and click=true on the refresh icon routes its
     * taps to widgetClick.
     */
    @BindView(id = R.id.ll_search_hot_thread)
    private LinearLayout hotThreadLL;
    @BindView(id = R.id.fl_search_hot)
    private MyFlowLayout hotSearchFL;
    @BindView(id = R.id.iv_search_shuaxin, click = true)
    private ImageView shuaxinIV;

    private String TAG = "com.dralaria.husa.fragment.search.HomeSearchFragment";

    /**
     * Must be set before any chip is tapped, because the chip click handler calls it without a
     * check.
     */
    private OnSearchKeyWord onSearchKeyWord;

    public void setOnSearchKeyWord(OnSearchKeyWord onSearchKeyWord) {
        this.onSearchKeyWord = onSearchKeyWord;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_home_search, container, false);
        return view;
    }

    @Override
    protected void initData() {
        super.initData();
        // Both requests start together and fill separate containers, so their order does not
        // matter.
        loadHotSearch();
        loadHotThread();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.iv_search_shuaxin:
                showToast("刷新中...");
                shuaxinIV.startAnimation(mRotateAnimation);
                // Each tap alternates which half to show (1, then 2, then 1), and the delayed
                // message carries that value as msg.what.
                if (shuaxin == 1) {
                    shuaxin = 2;
                } else {
                    shuaxin = 1;
                }
                // The 1500 ms delay lets the spin run before the handler clears it. Two quick taps
                // queue two rebuilds, and the later one decides what stays shown.
                handler.sendEmptyMessageDelayed(shuaxin, 1500);
                break;
        }
    }

    private RotateAnimation mRotateAnimation;
    private final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
    private final int ROTATION_ANIMATION_DURATION = 1200;
    private int shuaxin = 1;

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // Two full turns about the icon's centre every 1200 ms, repeated without end, so the spin
        // stops only when the handler clears it.
        mRotateAnimation = new RotateAnimation(0.0f, 2 * 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5F);
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showToast("刷新成功！");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // Shows every other hot thread: even positions for 1, odd positions for 2
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                shuaxinIV.clearAnimation();
                // Old rows are removed first, so repeated messages replace the list instead of
                // stacking it. Example: with five threads, what=1 shows indices 0, 2 and 4, and
                // what=2 shows 1 and 3.
                hotThreadLL.removeAllViews();
                for (int i = 0; i < threadArray.length(); i++) {
                    switch (msg.what) {
                        case 1:
                            if (i % 2 == 0) {
                                refreshHotThread(threadArray.getJSONObject(i));
                            }
                            break;
                        case 2:
                            if (i % 2 != 0) {
                                refreshHotThread(threadArray.getJSONObject(i));
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                KJLoger.exception(e);
            }
        }
    };

    /**
     * Starts empty, so a refresh before the first reply clears the list and adds nothing.
     */
    private JSONArray threadArray = new JSONArray();

    private void loadHotThread() {
        HuSaHttpParams huSaHttpParams = new HuSaHttpParams(getActivity());
        huSaHttpParams.put("columnId", Global.RECOMMEND_THREAD);
        huSaHttpParams.put("hasEntityInfo", "false");
        HuSaHttp.getInstance().post("http://app.example/app/recommend/list", huSaHttpParams, false, new HusaHttpCallBack(getActivity()) {

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                KJLoger.log(TAG, "=========loadHotThread=======" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                // Each reply replaces the whole array. The message uses the current shuaxin, so
                // the first load shows the even-indexed half.
                threadArray = data.getJSONArray("list");
                handler.sendEmptyMessage(shuaxin);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                showToast(strMsg);
            }
        });
    }

    private void loadHotSearch() {
        HuSaHttpParams huSaHttpParams = new HuSaHttpParams(getActivity());
        // Hot keywords and hot threads use the same recommend endpoint and differ only by
        // columnId.
        huSaHttpParams.put("columnId", "25");
        huSaHttpParams.put("hasEntityInfo", "false");
        HuSaHttp.getInstance().post("http://app.example/app/recommend/list", huSaHttpParams, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                KJLoger.log(TAG, "================" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                // The set merges local and server keywords, dropping duplicates as HotSearchBean's
                // equality defines them. HashSet iteration order is unspecified, so chip order and
                // colours need not follow the server list.
                HashSet<HotSearchBean> mList = new HashSet<>();
                HuSaUtils.getInstance(getActivity()).getLocalHotSearch(mList);
                HuSaUtils.getInstance(getActivity()).getNetHotSearch(list, mList);

                int i = 0;
                Iterator<HotSearchBean> iterator = mList.iterator();
                while (iterator.hasNext()) {
                    HotSearchBean next = iterator.next();
                    addView2HotSearch(next.getName(), i);
                    i++;
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                showToast(strMsg);
            }
        });
    }

    private void addView2HotSearch(final String title, int i) {
        final LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_search_home_hot, null);
        TextView hotSearchTV = (TextView) view.findViewById(R.id.tv_item_search_home_hot);
        hotSearchTV.setText(title);
        hotSearchTV.setTag(title);
        hotSearchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = (String) v.getTag();
                onSearchKeyWord.onSearchKeyWord(keyword);
            }
        });
        // Colour cycles on i mod 5: green, blue, red, orange, red. Example: the eighth chip, i=7,
        // gets 7 % 5 = 2, so red.
        switch (i % 5) {
            case 0:
                hotSearchTV.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_round_rectangle_search_hot_green));
                break;
            case 1:
                hotSearchTV.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_round_rectangle_search_hot_blue));
                break;
            case 2:
                hotSearchTV.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_round_rectangle_search_hot_red));
                break;
            case 3:
                hotSearchTV.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_round_rectangle_search_hot_orange));
                break;
            case 4:
                hotSearchTV.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_round_rectangle_search_hot_red));
                break;
        }

        // Posting to the flow layout makes the chip get added on the UI thread, from the layout's
        // message queue.
        hotSearchFL.post(new Runnable() {
            @Override
            public void run() {
                hotSearchFL.addView(view);
            }
        });
    }

    /**
     * Adds one tappable row per recommendation. The row carries entityId as its tag, which becomes
     * the "id" extra for TzDetailActivity. If recommendInfo, title or entityId is missing, the row
     * is not added.
     */
    private void refreshHotThread(JSONObject jsonObject) {
        RelativeLayout hotThreadRL = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_search_home_thread, null);
        TextView name = (TextView) hotThreadRL.findViewById(R.id.tv_item_search_home_thread_name);
        try {
            JSONObject recommendInfo = jsonObject.getJSONObject("recommendInfo");
            name.setText(recommendInfo.getString("title"));

            hotThreadRL.setTag(recommendInfo.getString("entityId"));
            hotThreadRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), TzDetailActivity.class);
                    intent.putExtra("id", (String) v.getTag());
                    startActivity(intent);
                }
            });
            hotThreadLL.addView(hotThreadRL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives the keyword text of a tapped hot-search chip.
     */
    public interface OnSearchKeyWord {
        void onSearchKeyWord(String keyWord);
    }
}
