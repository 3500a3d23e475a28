package com.dralaria.husa.activity.message;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.fragment.message.PersonalMessageFragment;
import com.dralaria.husa.fragment.message.SysMessageFragment;
import com.dralaria.husa.fragment.message.SysMessagePageFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.HusaFragmentPagerAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 消息中心
 */
public class MessageCoreListActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private SysMessageFragment sysMessageFragment;
    private PersonalMessageFragment personalMessageFragment;
    @BindView(id = R.id.vp_message_core_pager)
    private ViewPager messageCoreVP;
    @BindView(id = R.id.tv_title_usercore_name)
    private TextView msgTitleTV;
    @BindView(click = true, id = R.id.tv_title_usercore_right)
    private TextView titleRightTV;
    @BindView(click = true, id = R.id.tv_message_core_personal)
    private TextView personalTV;
    @BindView(click = true, id = R.id.tv_message_core_system)
    private TextView systemTV;
    @BindView(click = true, id = R.id.tv_title_usercore_back)
    private ImageView msgBackIV;
    private MyFragmentPagerAdapter adapter;
    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_message_core_list_test);
    }

    /**
     * 改变私信数量
     */
    public void changPersonalMsgCount(String count) {
        if ("0".equals(count)) {
            personalTV.setText("个人消息");
        } else {
            personalTV.setText(String.format("个人消息(%s)", count));
        }
    }

    /**
     * 改变系统消息数量
     */
    public void changSysMsgCount(String count) {
        if ("0".equals(count)) {
            systemTV.setText("系统消息");
        } else {
            systemTV.setText(String.format("系统消息(%s)", count));
        }
    }

    @Override
    public void initData() {
        super.initData();
        personalMessageFragment = new PersonalMessageFragment();
        sysMessageFragment = new SysMessageFragment();
        fragments.add(personalMessageFragment);
        fragments.add(new SysMessagePageFragment());
    }

    @Override
    public void initWidget() {
        super.initWidget();
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        messageCoreVP.setAdapter(adapter);
        messageCoreVP.addOnPageChangeListener(this);
        msgTitleTV.setText("消息中心");
        titleRightTV.setText("全部已读");
        titleRightTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_four));
        int msgCount = PreferenceHelper.readInt(this, "husa_config",
                "message_not_read_count", 0);
        if (msgCount != 0) {
            titleRightTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_msg_all_read));
            titleRightTV.setClickable(true);
        } else {
            titleRightTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_four));
            titleRightTV.setClickable(false);
        }
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_message_core_personal://个人私信
                changeTag();
                personalTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_r_r));
                personalTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                messageCoreVP.setCurrentItem(0);
                break;
            case R.id.tv_message_core_system://系统消息
                changeTag();
                systemTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_r_r));
                systemTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                messageCoreVP.setCurrentItem(1);
                break;
            case R.id.tv_title_usercore_right://全部已读
                readAllMsg();
                break;
            case R.id.tv_title_usercore_back://返回
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(personalTV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    /**
     * 全部已读消息
     */
    private void readAllMsg() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        http.post("http://app.shop.example/app/message/v2/allread", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                adapter.notifyDataSetChanged();
                titleRightTV.setTextColor(ContextCompat.getColor(MessageCoreListActivity.this,
                        R.color.skin_changeskin_husa_text_color_four));
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    /**
     * 重置标签的选中状态
     */
    private void changeTag() {
        systemTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_g_g));
        personalTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_g_g));
        systemTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_three));
        personalTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_text_color_three));
    }

    /**
     * Fragment适配器
     */
    private class MyFragmentPagerAdapter extends HusaFragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                changeTag();
                personalTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_r_r));
                personalTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                break;
            case 1:
                changeTag();
                systemTV.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_r_r));
                systemTV.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
