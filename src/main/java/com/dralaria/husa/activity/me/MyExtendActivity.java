/*
 * Shows the user's invitation totals above a five-tab pager with one MyExtendFragment per coupon
 * type, and recolours the title bar as the page scrolls. requestMemberMy fills the three counts
 * when the screen starts and on every pull-to-refresh. Refresh and load-more do not load lists
 * here; they post MessageEventMyExtendUpdata over EventBus, and this class stops the spinners when
 * a MessageEventStopRefresh comes back. Two tab indicators and the pager are kept in step: a tap
 * on either indicator moves the pager, and pager scrolling moves both indicators. Events reach
 * this screen only between onStart and onStop.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.bean.MessageEventMyExtendUpdata;
import com.dralaria.husa.bean.MessageEventStopRefresh;
import com.dralaria.husa.bean.MessageEventViewPagerHeight;
import com.dralaria.husa.fragment.me.MyExtendFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.HusaFragmentPagerAdapter;
import com.dralaria.husa.ui.MyScrollView;
import com.dralaria.husa.ui.SimpleViewPagerIndicator;
import com.dralaria.husa.utils.HuSaUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 我的推广
 *
 */
public class MyExtendActivity extends BaseActivity implements BaseActivity.OnRefreshListener,
        ViewPager.OnPageChangeListener {

    @BindView(id = R.id.tv_my_extend_total)
    private TextView totalTV;

    @BindView(id = R.id.tv_my_extend_available)
    private TextView availableTV;

    @BindView(id = R.id.tv_my_extend_consume)
    private TextView consumeTV;

    @BindView(id = R.id.vp_my_extend_pager)
    private ViewPager extendVP;

    @BindView(id = R.id.stl_my_extend_sliding_tabs)
    private SimpleViewPagerIndicator indicatorPI;

    @BindView(id = R.id.stl_my_extend_sliding_tabs_two)
    private SimpleViewPagerIndicator indicatorTwoPI;


    private String STYPE_M_10 = "M_10";

    private String STYPE_M_30 = "M_30";

    private String STYPE_M_50 = "M_50";

    private String STYPE_M_100 = "M_100";

    private String STYPE_M_190 = "M_190";

    private String STYPE_M_NULL = "M_Null";

    private String TAG = "com.dralaria.husa.activity.me.MyExtendActivity";

    /**
     * Paging state read by the swipe layout through onPushEnable and isLoadMore. In this class
     * only onLoadMore changes pageNumber, and pageMaxNumber and totalSize keep their starting
     * values.
     */
    private int pageNumber = 1;

    private int pageMaxNumber = 1;

    /**
     * Coupon type of the visible tab, taken from couponType by index whenever a tab is tapped or a
     * page is selected.
     */
    private String currentStype = STYPE_M_10;

    private int totalSize = 0;

    @BindView(id = R.id.sv_my_extend)
    private MyScrollView myScrollView;

    @BindView(id = R.id.ll_my_extend_total)
    private LinearLayout totalLL;

    @BindView(id = R.id.id_stickynavlayout_topview)
    private LinearLayout topviewLL;

    /**
     * Measured height of the top view, filled in after layout by the Runnable posted in
     * initWidget.
     */
    private int topviewH;

    @BindView(id = R.id.iv_title_my_extend_line)
    private View lineV;

    @BindView(id = R.id.rl_title_invite)
    private RelativeLayout titleBgRL;


    @BindView(id = R.id.tv_title_name)
    private TextView titleTV;

    @BindView(click = true, id = R.id.tv_title_qrcode)
    private ImageView qrcodeIV;


    @BindView(click = true, id = R.id.iv_title_share)
    private ImageView shareIV;


    /**
     * pageTitle and couponType are parallel by index. The page count comes from pageTitle, while
     * each page's sType and currentStype come from couponType at the same index, so both arrays
     * must keep the same length and order.
     */
    private String[] pageTitle = new String[]{"10元区", "30元区", "50元区", "100元区", "会员卡区"};

    private String[] couponType = {
            "M_10", "M_30", "M_50", "M_100", "M_190",
    };

    /**
     * Empty overrides: the base class's loading popup hooks do nothing on this screen.
     */
    @Override
    public void showLoadingPW() {
    }

    @Override
    public void dismissLoadingPW() {
    }

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_my_extend);
    }


    @Override
    public void initData() {
        super.initData();
        // The invitation counts load once at start; the tab lists are loaded by the fragments
        // themselves.
        requestMemberMy();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Registers this activity as the OnRefreshListener, so pull-down calls onRefresh and
        // pull-up calls onLoadMore.
        initSwipe(this);

        titleTV.setVisibility(View.GONE);

        qrcodeIV.setImageResource(R.mipmap.ic_my_extend_guize);

        shareIV.setImageResource(R.mipmap.ic_my_extend_tuiguang);


        //初始化适配器

        MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        extendVP.setAdapter(myFragmentPagerAdapter);

        myScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                myScrollView.smoothScrollTo(0, 0);
            }
        }, 500);

        indicatorPI.setTitles(pageTitle);

        indicatorTwoPI.setTitles(pageTitle);

        // The two indicators share the same handler logic. The pager change also fires
        // onPageSelected, which sets currentStype again and posts the height event.
        indicatorPI.setSelectPagerItemListen(new SimpleViewPagerIndicator.SelectPagerItemListen() {

            @Override
            public void onSelectPagerItemListen(int pageNum) {
                extendVP.setCurrentItem(pageNum);
                currentStype = couponType[pageNum];
            }
        });

        indicatorTwoPI.setSelectPagerItemListen(new SimpleViewPagerIndicator.SelectPagerItemListen() {

            @Override
            public void onSelectPagerItemListen(int pageNum) {
                extendVP.setCurrentItem(pageNum);
                currentStype = couponType[pageNum];
            }
        });


        // Posting defers the read until after layout; read directly in initWidget, getHeight would
        // still be 0.
        topviewLL.post(new Runnable() {
            @Override
            public void run() {
                topviewH = topviewLL.getHeight();

            }
        });


        myScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {

            @Override
            public void onTouchUp() {

            }

            @Override
            public void onTouchDown() {

            }

            @Override
            public void onScrollchanged(int scrollY) {
                int mBuyLayout2ParentTop = Math.max(scrollY, extendVP.getTop() - topviewH);

                int topvi = totalLL.getTop() - 160;
                if ((topvi - scrollY) < 0) {
                    titleBgRL.setBackgroundColor(getResources().getColor(R.color.skin_changeskin_husa_w_bg));
                    qrcodeIV.setImageResource(R.mipmap.ic_my_extend_guize_xiahua);
                    shareIV.setImageResource(R.mipmap.ic_my_extend_tuiguang_xiahua);
                    backIV.setImageResource(R.mipmap.ic_back);
                    lineV.setVisibility(View.VISIBLE);
                } else {
                    titleBgRL.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    qrcodeIV.setImageResource(R.mipmap.ic_my_extend_guize);
                    shareIV.setImageResource(R.mipmap.ic_my_extend_tuiguang);
                    backIV.setImageResource(R.mipmap.ic_persion_back);
                    lineV.setVisibility(View.GONE);
                }

                int topvit = indicatorPI.getTop() - 160;
                if ((topvit - scrollY) < 0) {
                    indicatorTwoPI.setVisibility(View.VISIBLE);
                } else {
                    indicatorTwoPI.setVisibility(View.GONE);
                }

            }
        });


        // Pager scroll and selection are routed to onPageScrolled and onPageSelected below.
        extendVP.addOnPageChangeListener(this);

    }


    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        // Only views bound with click = true reach this method, here the rules icon and the share
        // icon.
        switch (v.getId()) {
            case R.id.tv_title_qrcode://规则说明
                goGuiZeInfo();
                break;
            case R.id.iv_title_share://分享
                goShareInviteRegister();
                break;
        }
    }

    /**
     * 分享给好友
     */

    private String shareInviteUrl = "http://app.loyalty-portal.example/app/husabank/topagedetail";


    /**
     * 规则说明
     */
    private void goGuiZeInfo() {
        Intent intent = new Intent(this, RecommendWebActivity.class);
        String url = "http://static.loyalty-portal.example/huodong/hskgz/gzsm.html";
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 分享给好友
     */
    private void goShareInviteRegister() {
        // The two strings are the share title and text, and shareInviteUrl is the shared link.
        HuSaUtils.getInstance(this).showShare("绑卡送积分消费送豪礼", "邀请好友绑卡送超值大礼", shareInviteUrl);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop. Stop-refresh events posted while
        // the screen is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 获得我的推广额度
     */
    private void requestMemberMy() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        // data.totalInvitation, availableInvitation and consumeInvitation are read with getInt, so
        // a missing key throws JSONException out of onSuccesHusa before any of the three views is
        // updated.
        http.post("http://app.loyalty-portal.example/app/member/my", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "===============" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                int totalInvitation = data.getInt("totalInvitation");
                int availableInvitation = data.getInt("availableInvitation");
                int consumeInvitation = data.getInt("consumeInvitation");
                totalTV.setText(String.valueOf(totalInvitation));
                availableTV.setText(String.valueOf(availableInvitation));
                consumeTV.setText(String.valueOf(consumeInvitation));
            }
        });
    }


    @Override
    public void onRefresh() {

        // The fragments reload their first page from the event with refresh true, while the counts
        // are requested again in parallel.
        MessageEventMyExtendUpdata messageEvent = new MessageEventMyExtendUpdata();
        messageEvent.setRefresh(true);
        EventBus.getDefault().post(messageEvent);

        requestMemberMy();
    }

    @Override
    public void onLoadMore() {

        // refresh false tells the fragments to append their next page.
        pageNumber = pageNumber + 1;
        MessageEventMyExtendUpdata messageEvent = new MessageEventMyExtendUpdata();
        messageEvent.setRefresh(false);
        EventBus.getDefault().post(messageEvent);

    }

    @Override
    public boolean onPushEnable() {
        // With the starting values, totalSize 0 makes this true no matter what pageNumber is.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Example: with pageNumber 1 and pageMaxNumber 1, 2 <= 1 is false, so no further page is
        // offered.
        return (pageNumber + 1) <= pageMaxNumber;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Both indicators follow the swipe offset, so the pinned copy stays aligned with the
        // inline strip.
        indicatorPI.scroll(position, positionOffset);
        indicatorTwoPI.scroll(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        currentStype = couponType[position];
        // Tells listeners that the selected page changed, so the pager height can be adjusted to
        // the new page's content.
        EventBus.getDefault().post(new MessageEventViewPagerHeight());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Runs on the main thread because it touches the swipe layout; this is the event that ends
     * both refresh and load-more here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventStopRefresh messageEventStopRefresh) {

        superSwipeRefreshLayoutRL.setLoadMore(false);
        superSwipeRefreshLayoutRL.setRefreshing(false);
    }

    private class MyFragmentPagerAdapter extends HusaFragmentPagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            return super.instantiateItem(container, position);
        }

        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes the pager drop and recreate every page whenever the adapter is
            // notified of a change.
            return POSITION_NONE;
        }

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitle.length;
        }

        @Override
        public Fragment getItem(int index) {
            // Each page receives its coupon type as the sType argument and a reference to the
            // outer pager.
            MyExtendFragment myExtendFragment = new MyExtendFragment();
            Bundle args = new Bundle();
            args.putString("sType", couponType[index]);
            myExtendFragment.setArguments(args);
            myExtendFragment.setHomeViewPager(extendVP);
            return myExtendFragment;
        }


    }
}
