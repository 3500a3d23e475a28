/*
 * Hosts a keyword search over several tabbed boards, swapping one fragment into the content area.
 * The bottom tabs and the top search button all go through widgetClick, which records the active
 * tab in currentNumber and highlights its indicator bar. goSearch then reads that tab number and
 * builds a fresh fragment carrying the keyword. The isSearch flag and the search box text together
 * decide whether switching tabs reruns the search or shows the tab's cached fragment.
 */
package com.dralaria.husa.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralaria.husa.R;
import com.dralaria.husa.fragment.search.HtSearchFragment;
import com.dralaria.husa.fragment.search.RwSearchFragment;
import com.dralaria.husa.fragment.search.SrSearchFragment;
import com.dralaria.husa.fragment.search.TzSearchFragment;

import org.kymjs.kjframe.ui.BindView;

/**
 * 搜索界面
 *
 */
public class SearchActivity extends BaseActivity {
	/**
	 * Keyword box, read on every search; a non-empty value here, after a successful search, also
	 * makes tab switches rerun the search.
	 */
	@BindView(id = R.id.et_hsk_title_search)
	private EditText searchET;

	@BindView(id = R.id.iv_hsk_title_search,click = true)
	private ImageView searchIV;

	// 底部按钮
	@BindView(id = R.id.ll_hsk_search_tz,click = true)
	private LinearLayout tzLL;
	@BindView(id = R.id.ll_hsk_search_ht,click = true)
	private LinearLayout htLL;
	@BindView(id = R.id.ll_hsk_search_sr,click = true)
	private LinearLayout srLL;
	@BindView(id = R.id.ll_hsk_search_rw,click = true)
	private LinearLayout rwLL;

	@BindView(id = R.id.v_hsk_search_tz)
	private View tzV;
	@BindView(id = R.id.v_hsk_search_ht)
	private View htV;
	@BindView(id = R.id.v_hsk_search_sr)
	private View srV;
	@BindView(id = R.id.v_hsk_search_rw)
	private View rwV;

	// 板块fragment
	private HtSearchFragment mHtSearchFragment;
	private RwSearchFragment mRwSearchFragment;
	private SrSearchFragment mSrSearchFragment;
	private TzSearchFragment mTzSearchFragment;

	public Handler handler = new Handler();

    // 标记当前底部是属于 谁
    private int currentNumber = 1;

    // 标识是否曾经搜索过
    private boolean isSearch = false;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_search);
    }

    @Override
    public void initData() {
        super.initData();

        // These must exist before any tab click, because widgetClick calls isVisible on them
        // without a null check.
        mHtSearchFragment = new HtSearchFragment();
        mRwSearchFragment = new RwSearchFragment();
        mSrSearchFragment = new SrSearchFragment();
        mTzSearchFragment = new TzSearchFragment();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // 顶部搜索按钮
        searchIV = (ImageView) findViewById(R.id.iv_hsk_title_search);
        // 底部背景
        tzLL = (LinearLayout) findViewById(R.id.ll_hsk_search_tz);
        htLL = (LinearLayout) findViewById(R.id.ll_hsk_search_ht);
        srLL = (LinearLayout) findViewById(R.id.ll_hsk_search_sr);
        rwLL = (LinearLayout) findViewById(R.id.ll_hsk_search_rw);

        // Each listener routes to widgetClick below, where the view id picks the action.
        searchIV.setOnClickListener(this);

        tzLL.setOnClickListener(this);
        htLL.setOnClickListener(this);
        srLL.setOnClickListener(this);
        rwLL.setOnClickListener(this);
        //默认启动页面
        changeFragment(R.id.rl_search_content,mHtSearchFragment);
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        // Tabs map to currentNumber as ht 1, tz 2, sr 3, rw 4; goSearch reads this number to
        // choose which board to search.
        switch (v.getId()) {
            // 顶部搜索按钮
            case R.id.iv_hsk_title_search:
                    goSearch();
                break;
            case R.id.ll_hsk_search_tz:
                currentNumber = 2;
                // Resetting all four bars first and then coloring the chosen one keeps exactly one
                // bar highlighted.
                resettingViewColor();
                tzV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_y_bg));
                // Example: after searching "abc" in the tz tab, the visible fragment is a new
                // instance, so clicking tz again finds mTzSearchFragment not visible and reruns
                // the search with "abc".
                if (!mTzSearchFragment.isVisible()) {
                    if(isSearch && !TextUtils.isEmpty(searchET.getText())){
                        goSearch();
                    }else {
                        getFragmentManager().beginTransaction().replace(R.id.rl_search_content, mTzSearchFragment).commit();
                    }
                }
                break;
            case R.id.ll_hsk_search_ht:
                currentNumber = 1;
                resettingViewColor();
                htV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_y_bg));
                if (!mHtSearchFragment.isVisible()) {
                    if(isSearch && !TextUtils.isEmpty(searchET.getText())){
                        goSearch();
                    }else {
                        getFragmentManager().beginTransaction().replace(R.id.rl_search_content, mHtSearchFragment).commit();
                    }
                }
                break;
            // 该板块不支持关键字搜索
            case R.id.ll_hsk_search_sr:
                // This board never reruns the keyword search; goSearch has no case for 3, so the
                // top button here only sets isSearch and changes nothing on screen.
                currentNumber = 3;
                resettingViewColor();
                srV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_y_bg));
                if (!mSrSearchFragment.isVisible()) {
                    getFragmentManager().beginTransaction().replace(R.id.rl_search_content, mSrSearchFragment).commit();
                }
                break;
            case R.id.ll_hsk_search_rw:
                currentNumber = 4;
                resettingViewColor();
                rwV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_y_bg));
                if (!mRwSearchFragment.isVisible()) {
                    if(isSearch && !TextUtils.isEmpty(searchET.getText())){
                        goSearch();
                    }else {
                        getFragmentManager().beginTransaction().replace(R.id.rl_search_content, mRwSearchFragment).commit();
                    }
                }
                break;
            default:
                break;
        }
    }

    // 顶部搜索
    private void goSearch(){
        // An empty box clears isSearch, so later tab switches show the cached fragments again
        // instead of rerunning the search.
        String searchKeyWord = searchET.getText().toString();
        if(TextUtils.isEmpty(searchKeyWord)){
            showToast("请输入要搜索的内容。");
            isSearch = false;
        }else {
            isSearch = true;
            switch (currentNumber){
                case 1:
                    searchHT(searchKeyWord);
                    break;
                case 2:
                    searchTZ(searchKeyWord);
                    break;
                case 4:
                    searchRW(searchKeyWord);
                    break;
            }
        }
    }

    /**
     * 搜索 rw 板块
     * @param searchKeyWord
     */
    private void searchRW(String searchKeyWord) {
        // The keyword travels as the "keyword" argument; each search replaces the content area
        // with a new instance rather than reusing the cached one.
        Bundle bundle = new Bundle();
        bundle.putString("keyword", searchKeyWord);
        RwSearchFragment fragment = new RwSearchFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.rl_search_content, fragment).commit();
    }

    /**
     * 搜索 ht 板块
     * @param searchKeyWord
     */
    private void searchHT(String searchKeyWord){
        Bundle bundle = new Bundle();
        bundle.putString("keyword", searchKeyWord);
        HtSearchFragment fragment = new HtSearchFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.rl_search_content, fragment).commit();
    }

    /**
     * 搜索 tz 板块
     * @param searchKeyWord
     */
    private void searchTZ(String searchKeyWord){
        Bundle bundle = new Bundle();
        bundle.putString("keyword", searchKeyWord);
        TzSearchFragment fragment = new TzSearchFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.rl_search_content, fragment).commit();
    }
    // 重置底部栏颜色
    private void resettingViewColor(){
        // Sets every indicator bar back to the unselected color before the caller highlights one.
        tzV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
        htV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
        srV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
        rwV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
    }
}
