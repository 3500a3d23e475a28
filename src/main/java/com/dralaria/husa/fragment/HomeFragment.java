/*
 * Builds the home screen: it inflates fragment_home, fills its recommendation tiles from JSON
 * arrays cached under the "banner_data" preferences, and turns each tap into navigation. initData
 * creates a HomePresenter and detaches three of HomeActivity's other fragments. It then runs five
 * loaders, and each one reads one preference key and copies an icon or title plus a url into fixed
 * views, keeping the url as the view's tag. widgetClick later reads that tag, and goRecommend
 * opens either a web page or a scheme target. The presenter fills the banner and the hot-thread
 * data, and the IHomeView methods here are what it can call back into.
 */
package com.dralaria.husa.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.MessageCoreActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.SearchActivity;
import com.dralaria.husa.presenter.HomePresenter;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.HusaScheme;
import com.dralaria.husa.utils.HusaSchemeUtil;
import com.dralaria.husa.view.IHomeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 主页
 */
public class HomeFragment extends BaseFragment implements IHomeView {

    /**
     * Not annotated, so it is looked up in initWidget. onResume and onPause also use it, so that
     * lookup must have run first.
     */
    private ConvenientBanner mViewPager;
    private LinearLayout searchLL;
    /**
     * Each binding with click = true sends taps on its view to widgetClick. The url tags that the
     * loaders set are what those handlers read.
     */
    @BindView(id = R.id.ll_home_yl, click = true)
    private LinearLayout ylLL;
    @BindView(id = R.id.ll_home_wf, click = true)
    private LinearLayout wfLL;
    @BindView(id = R.id.ll_home_dh, click = true)
    private LinearLayout dhLL;
    @BindView(id = R.id.ll_home_yh, click = true)
    private LinearLayout yhLL;
    @BindView(id = R.id.ll_home_kf, click = true)
    private LinearLayout kfLL;
    @BindView(id = R.id.ll_home_qb, click = true)
    private LinearLayout qbLL;
    @BindView(id = R.id.ll_home_hf, click = true)
    private LinearLayout hfLL;
    @BindView(id = R.id.ll_home_ykt, click = true)
    private LinearLayout yktLL;
    /**
     * Like msgBTN, found and given this fragment as click listener in initWidget rather than
     * through BindView.
     */
    private Button loginBTN;
    private Button msgBTN;
    @BindView(id = R.id.tv_home_yh_more, click = true)
    private TextView yhMoreTV;
    @BindView(id = R.id.tv_home_dh_more, click = true)
    private TextView dhMoreTV;
    @BindView(id = R.id.tv_home_hot_thread_more, click = true)
    private TextView hotThreadMoreTV;
    @BindView(id = R.id.tv_home_hsq_more, click = true)
    private TextView hsqMoreTV;
    @BindView(id = R.id.iv_home_hsq_one, click = true)
    private ImageView hsqOneIV;
    @BindView(id = R.id.iv_home_hsq_two, click = true)
    private ImageView hsqTwoIV;
    @BindView(id = R.id.iv_home_hsq_three, click = true)
    private ImageView hsqThreeIV;
    @BindView(id = R.id.iv_home_hsq_four, click = true)
    private ImageView hsqFourIV;
    @BindView(id = R.id.tv_home_article_one, click = true)
    private TextView topArticleOne;
    @BindView(id = R.id.tv_home_article_two, click = true)
    private TextView topArticleTwo;
    @BindView(id = R.id.iv_home_yh_one, click = true)
    private ImageView yhOneIV;
    @BindView(id = R.id.iv_home_yh_two, click = true)
    private ImageView yhTwoIV;
    @BindView(id = R.id.iv_home_dh_one, click = true)
    private ImageView dhOneIV;
    @BindView(id = R.id.iv_home_dh_two, click = true)
    private ImageView dhTwoIV;
    @BindView(id = R.id.iv_home_dh_three, click = true)
    private ImageView dhThreeIV;
    /**
     * Container for hot-thread rows. addHotThread appends to it, and nothing in this class removes
     * rows.
     */
    @BindView(id = R.id.ll_home_hot_thread)
    private LinearLayout homeHotThreadLL;

    /**
     * Created in initData. Both loadHotThreadRecommendData and loadViewPageData call into it, so
     * it must exist before either runs.
     */
    private HomePresenter mHomePresenter;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    protected void initData() {
        super.initData();
        // Created before the loaders below, because loadHotThreadRecommendData hands its array to
        // this presenter.
        mHomePresenter = new HomePresenter(this);
        // The cast assumes the host is HomeActivity. Its three fragment fields are removed in
        // separate transactions, and each commit is applied asynchronously.
        HomeActivity homeActivity = (HomeActivity) getActivity();
        getFragmentManager().beginTransaction().remove(homeActivity.mDhFragment).commit();
        getFragmentManager().beginTransaction().remove(homeActivity.mHshFragment).commit();
        getFragmentManager().beginTransaction().remove(homeActivity.mRwFragment).commit();
        //加载数据
        loadHsqRecommendData();
        loadYhRecommendData();
        loadDhRecommendData();
        loadHotThreadRecommendData();
        loadTopArticleRecommendData();

    }

    /**
     * 加载热点头条
     */
    private void loadTopArticleRecommendData() {
        // Reads the cached JSON string, which is empty when nothing is stored. Only indices 0 and
        // 1 are shown, each with its title as text and its url as tag. A third entry is still
        // parsed but shown nowhere.
        String hsqRec = PreferenceHelper.readString(getActivity(), "banner_data", "home_article", "");
        try {
            JSONTokener jsonTokener = new JSONTokener(hsqRec);
            JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject js = jsonArray.getJSONObject(i);
                    JSONObject recommendInfo = js.getJSONObject("recommendInfo");
                    if (i == 0) {
                        topArticleOne.setText(recommendInfo.getString("title"));
                        topArticleOne.setTag(recommendInfo.getString("url"));
                    } else if (i == 1) {
                        topArticleTwo.setText(recommendInfo.getString("title"));
                        topArticleTwo.setTag(recommendInfo.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException, including one from a missing recommendInfo, title or url, stops the
            // loop. Views filled from earlier indices keep their values, and later ones stay as
            // laid out.
            e.printStackTrace();
        }
    }

    private void loadHotThreadRecommendData() {
        String hsqRec = PreferenceHelper.readString(getActivity(), "banner_data", "home_hot_thread", "");
        try {
            JSONTokener jsonTokener = new JSONTokener(hsqRec);
            // nextValue parses one JSON value, and the cast requires it to be an array. The result
            // goes straight to the presenter with no null check here.
            JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
            mHomePresenter.fillHotThread(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载大会
     */
    private void loadDhRecommendData() {
        // Same pattern as the article loader but with images. Indices 0 to 2 map to dhOneIV,
        // dhTwoIV and dhThreeIV, and each gets its icon loaded and its url as tag. For a
        // five-entry array, entries 3 and 4 are parsed but unused.
        String hsqRec = PreferenceHelper.readString(getActivity(), "banner_data", "home_dh", "");
        try {
            JSONTokener jsonTokener = new JSONTokener(hsqRec);
            JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject js = jsonArray.getJSONObject(i);
                    JSONObject recommendInfo = js.getJSONObject("recommendInfo");
                    if (i == 0) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(dhOneIV, recommendInfo.getString("icon"));
                        dhOneIV.setTag(recommendInfo.getString("url"));
                    } else if (i == 1) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(dhTwoIV, recommendInfo.getString("icon"));
                        dhTwoIV.setTag(recommendInfo.getString("url"));
                    } else if (i == 2) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(dhThreeIV, recommendInfo.getString("icon"));
                        dhThreeIV.setTag(recommendInfo.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadYhRecommendData() {
        // Fills only yhOneIV and yhTwoIV from indices 0 and 1. With a one-entry array, yhTwoIV
        // gets no tag, so tapping it does nothing in goRecommend.
        String hsqRec = PreferenceHelper.readString(getActivity(), "banner_data", "home_yh", "");
        try {
            JSONTokener jsonTokener = new JSONTokener(hsqRec);
            JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject js = jsonArray.getJSONObject(i);
                    JSONObject recommendInfo = js.getJSONObject("recommendInfo");
                    if (i == 0) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(yhOneIV, recommendInfo.getString("icon"));
                        yhOneIV.setTag(recommendInfo.getString("url"));
                    } else if (i == 1) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(yhTwoIV, recommendInfo.getString("icon"));
                        yhTwoIV.setTag(recommendInfo.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载华沙圈
     */
    private void loadHsqRecommendData() {
        // Four slots here: indices 0 to 3 map in order to hsqOneIV through hsqFourIV, and any
        // entry from index 4 on is ignored.
        String hsqRec = PreferenceHelper.readString(getActivity(), "banner_data", "home_hsq", "");
        try {
            JSONTokener jsonTokener = new JSONTokener(hsqRec);
            JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject js = jsonArray.getJSONObject(i);
                    JSONObject recommendInfo = js.getJSONObject("recommendInfo");
                    if (i == 0) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(hsqOneIV, recommendInfo.getString("icon"));
                        hsqOneIV.setTag(recommendInfo.getString("url"));
                    } else if (i == 1) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(hsqTwoIV, recommendInfo.getString("icon"));
                        hsqTwoIV.setTag(recommendInfo.getString("url"));
                    } else if (i == 2) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(hsqThreeIV, recommendInfo.getString("icon"));
                        hsqThreeIV.setTag(recommendInfo.getString("url"));
                    } else if (i == 3) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(hsqFourIV, recommendInfo.getString("icon"));
                        hsqFourIV.setTag(recommendInfo.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // These four views carry no BindView annotation, so they are found by id here and
        // registered with this fragment as their click listener.
        loginBTN = (Button) parentView.findViewById(R.id.btn_home_login);
        msgBTN = (Button) parentView.findViewById(R.id.btn_home_msg);
        searchLL = (LinearLayout) parentView.findViewById(R.id.ll_home_search);
        mViewPager = (ConvenientBanner) parentView.findViewById(R.id.vp_home_top);
        loginBTN.setOnClickListener(this);
        msgBTN.setOnClickListener(this);
        searchLL.setOnClickListener(this);
        // Must run after the lookups above, since it needs mViewPager. It also needs
        // mHomePresenter to have been created in initData.
        loadViewPageData(mViewPager);
    }


    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        // Read before the switch for every click. Views without a tag give null, which only the
        // recommendation cases use and which goRecommend ignores.
        String url = (String) v.getTag();
        switch (v.getId()) {
            case R.id.tv_home_article_one:
            case R.id.tv_home_article_two:
            case R.id.iv_home_dh_one:
            case R.id.iv_home_dh_two:
            case R.id.iv_home_dh_three:
            case R.id.iv_home_hsq_one:
            case R.id.iv_home_hsq_two:
            case R.id.iv_home_hsq_three:
            case R.id.iv_home_hsq_four:
            case R.id.iv_home_yh_one:
            case R.id.iv_home_yh_two:
                // All recommendation tiles share this one handler. The destination comes only from
                // the tag the loaders stored on the tapped view.
                goRecommend(url);
                break;
            case R.id.ll_home_wf://玩法
                ((HomeActivity) getActivity()).goOtherFragment(4);
                break;
            case R.id.ll_home_dh://大会
                ((HomeActivity) getActivity()).goOtherFragment(2);
                break;
            case R.id.ll_home_yh:
                ((HomeActivity) getActivity()).goOtherFragment(1);
                break;
            case R.id.ll_home_kf://客服电话
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "4000000000"));
                // ACTION_DIAL only fills the number into the dialer and does not place the call.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.ll_home_yl:
            case R.id.ll_home_qb://钱包
            case R.id.ll_home_ykt:
                // These three entries share one toast and open no screen.
                Toast.makeText(getActivity(), "开发中，敬请期待...", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_home_dh_more:
                ((HomeActivity) getActivity()).goOtherFragment(2);
                break;
            case R.id.tv_home_hot_thread_more:
                ((HomeActivity) getActivity()).goOtherFragment(3);
                break;
            case R.id.tv_home_hsq_more:
                ((HomeActivity) getActivity()).goOtherFragment(0);
                break;
            case R.id.btn_home_login:
                showHomeLogin();
                break;
            case R.id.btn_home_msg:
                goMessagePage();
                break;
            case R.id.ll_home_search:
                goSearchPage();
                break;
            case R.id.tv_home_yh_more:
                ((HomeActivity) getActivity()).goOtherFragment(1);
                break;
        }
    }

    private void goRecommend(String url) {
        // Null and empty urls are skipped, so tiles whose loader never set a tag do nothing.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = null;
            // Strings that IsUrl accepts open in RecommendWebActivity with the url extra. Anything
            // else is parsed as an app scheme, and its entity class picks the activity while its
            // id is passed as the id extra.
            if (HuSaUtils.getInstance(getActivity()).IsUrl(url)) {
                intent = new Intent(getActivity(), RecommendWebActivity.class);
                intent.putExtra("url", url);
            } else {
                HusaScheme sh = HusaSchemeUtil.parseScheme(url);
                intent = new Intent(getActivity(), sh.getEntityClass());
                intent.putExtra("id", sh.getId());
            }
            startActivity(intent);
        }
    }

    @Override
    public void showHomeLogin() {
        mHomePresenter.showHomeLogin();
    }

    @Override
    public void goSearchPage() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        startActivity(intent);
    }

    @Override
    public View getHotThreadItem() {
        // Inflated with a null parent, so the row is not attached. The caller must add it, for
        // example through addHotThread.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_home_hot_note, null, false);
        return view;
    }

    @Override
    public void goMessagePage() {
        Intent intent = new Intent(getActivity(), MessageCoreActivity.class);
        // Started through the activity with request code 401, so the result is delivered to this
        // fragment's onActivityResult.
        getActivity().startActivityFromFragment(this, intent, 401);
    }


    @Override
    public void loadViewPageData(ConvenientBanner viewPager) {
        // The pair of indicator drawables is set before the presenter loads pages into the banner.
        viewPager.setPageIndicator(new int[]{R.mipmap.ic_home_p_no, R.mipmap.ic_home_p_yes});
        mHomePresenter.loadHomeViewPagerData(viewPager);
    }


    @Override
    public void refurbishViewPage() {

    }

    @Override
    public void addHotThread(View view) {
        // Appends after any existing children, so rows appear in the order of the calls.
        homeHotThreadLL.addView(view);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the banner every 5 * 1000 = 5000 ms while the fragment is resumed. onPause stops
        // the turning, so it does not run in the background.
        mViewPager.startTurning(5 * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewPager.stopTurning();
    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is not attached.
        return getActivity();
    }

}
