/*
 * Hosts three task-list tabs in one content area and starts on the completed tab. initWidget
 * creates one instance of each fragment and shows the completed one. When a tab is clicked and its
 * fragment is not already visible, all three indicator bars are reset to the normal colour. The
 * clicked tab's bar then gets the selected colour, and its fragment is swapped in through
 * changeFragment.
 */
package com.dralaria.husa.activity.task;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.fragment.rw.NoOverFragment;
import com.dralaria.husa.fragment.rw.OverFragment;
import com.dralaria.husa.fragment.rw.RWingFragment;

import org.kymjs.kjframe.ui.BindView;

/**
 * 我的任务列表
 * 点击进入，先加载已完成任务页面
 */
public class MyMissionActivity extends BaseActivity {
    @BindView(id = R.id.rl_rw_content)
    private RelativeLayout contentRL;
    @BindView(click = true, id = R.id.ll_rw_ing)
    private LinearLayout ingLL;
    @BindView(id = R.id.v_rw_ing)
    private View ingV;
    @BindView(click = true, id = R.id.ll_rw_fail)
    private LinearLayout noOverLL;
    @BindView(id = R.id.v_rw_fail)
    private View noOverV;
    @BindView(click = true, id = R.id.ll_rw_over)
    private LinearLayout overLL;
    @BindView(id = R.id.v_rw_over)
    private View overV;
    /**
     * Each fragment is created once in initWidget, and the same instance is passed to
     * changeFragment on every switch.
     */
    private NoOverFragment noOverFragment; // 未完成
    private RWingFragment rWingFragment; // 进行中
    private OverFragment overFragment; // 已完成
    public Handler handler = new Handler();

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_my_mission);
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // The three tabs are looked up again and registered with this activity as their listener,
        // which routes their clicks to widgetClick.
        overLL = (LinearLayout) findViewById(R.id.ll_rw_over);
        noOverLL = (LinearLayout) findViewById(R.id.ll_rw_fail);
        ingLL = (LinearLayout) findViewById(R.id.ll_rw_ing);

        overLL.setOnClickListener(this);
        noOverLL.setOnClickListener(this);
        ingLL.setOnClickListener(this);
        overFragment = new OverFragment();
        rWingFragment = new RWingFragment();
        noOverFragment = new NoOverFragment();
        titleTV.setText("我的任务");
        rightTV.setVisibility(View.GONE);
        // Shows the completed tab first. No indicator colour is set here, so the starting bar
        // colours come from the layout.
        changeFragment(R.id.rl_rw_content, overFragment);

    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.ll_rw_over: // 已完成的按钮监听器
                // The visibility check ignores a tap on the tab already shown, so the fragment is
                // not swapped again and the colours are not reset.
                if (!overFragment.isVisible()) {
                    resetColor();
                    overV.setBackgroundColor(ContextCompat.getColor(this,
                            R.color.skin_changeskin_husa_y_bg)); // 点击显示该为选中颜色
                    changeFragment(R.id.rl_rw_content, overFragment);
                }
                break;
            case R.id.ll_rw_ing: // 进行中的按钮监听器
                if (!rWingFragment.isVisible()) {
                    resetColor();
                    ingV.setBackgroundColor(ContextCompat.getColor(this,
                            R.color.skin_changeskin_husa_y_bg));
                    changeFragment(R.id.rl_rw_content, rWingFragment);
                }

                break;

            case R.id.ll_rw_fail: // 未完成的按钮监听器
                if (!noOverFragment.isVisible()) {
                    resetColor();
                    noOverV.setBackgroundColor(ContextCompat.getColor(this,
                            R.color.skin_changeskin_husa_y_bg));
                    changeFragment(R.id.rl_rw_content, noOverFragment);
                }

                break;
        }

    }

    /**
     * Returns all three indicator bars to the unselected colour. Each caller then colours its own
     * bar, which leaves exactly one bar highlighted.
     */
    private void resetColor() {// 重置颜色
        overV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
        noOverV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
        ingV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
    }

}
