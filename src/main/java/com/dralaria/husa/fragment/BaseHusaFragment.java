/*
 * Sets up shared pull-to-refresh and push-to-load-more behaviour for fragments. initSwipe finds
 * the SuperSwipeRefreshLayout in a given root and installs a header and a footer built by
 * createListHeaderView and createListFooterView. It then routes both gestures to a
 * BaseActivity.OnRefreshListener. The two builders store their spinner, text and arrow views in
 * protected fields, and the gesture callbacks later update those same views. The listener's
 * isLoadMore decides whether a push fetches more data or only shows the no-data footer. The
 * builders inflate through getActivity(), so initSwipe must run while the fragment is attached.
 */
package com.dralaria.husa.fragment;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;

/**
 * fragment基层 Fragment
 */
public class BaseHusaFragment extends Fragment{

    protected SuperSwipeRefreshLayout superSwipeRefreshLayoutRL; //刷新布局view

    /**
     * The root must contain a view with id rl_shell_listview. The header and footer are built here
     * before the listeners are set, so the fields the callbacks touch are already filled when any
     * gesture fires.
     */
    protected void initSwipe(View root, final BaseActivity.OnRefreshListener onRefreshListener)
    {
        superSwipeRefreshLayoutRL = (SuperSwipeRefreshLayout)root.findViewById(R.id.rl_shell_listview);
        //设置头布局控件
        superSwipeRefreshLayoutRL.setHeaderView(createListHeaderView());
        //设置尾布局控件
        superSwipeRefreshLayoutRL.setFooterView(createListFooterView());
        //设置子布局跟着滚动
        superSwipeRefreshLayoutRL.setTargetScrollWithLayout(true);
        /*下拉刷新的监听方法*/
        superSwipeRefreshLayoutRL.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh has started: the arrow is swapped for the spinner, then the listener's
                // onRefresh fetches the data.
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                onRefreshListener.onRefresh();
            }

            @Override
            public void onPullDistance(int distance)
            {

            }

            @Override
            public void onPullEnable(boolean enable)
            {
                // When enable is true, the text reads as release-to-refresh and the arrow turns
                // 180 degrees. When it is false, the text reads as pull-to-refresh and the arrow
                // sits at 0. The spinner stays hidden in both cases.
                textView.setText(enable ? "松开刷新" : "下拉刷新");
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageView.setRotation(enable ? 180 : 0);
            }
        });

        /*上拉加载的监听方法*/
        superSwipeRefreshLayoutRL.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // The footer enters its loading state first. If the listener reports no further
                // page, the footer falls back to the no-data text with both indicators hidden, and
                // setLoadMore() is called on the layout instead of fetching.
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                if (onRefreshListener.isLoadMore()) {
                    onRefreshListener.onLoadMore();
                } else {
                    footerTextView.setText("暂无数据");
                    footerImageView.setVisibility(View.GONE);
                    footerProgressBar.setVisibility(View.GONE);
                    superSwipeRefreshLayoutRL.setLoadMore();
                }
            }

            @Override
            public void onPushEnable(boolean enable)
            {
                // While more pages remain, the footer arrow turns the opposite way to the
                // header's: 0 degrees when enable is true, 180 otherwise. When no pages remain,
                // the no-data text shows whatever enable is.
                if (onRefreshListener.isLoadMore()) {
                    footerTextView.setText(enable ? "松开加载" : "上拉加载");
                    footerImageView.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.GONE);
                    footerImageView.setRotation(enable ? 0 : 180);
                } else {
                    footerTextView.setText("暂无数据");
                    footerImageView.setVisibility(View.GONE);
                    footerProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPushDistance(int distance)
            {

            }
        });
    }
    /*下拉刷新的创建提示布局*/
    protected ProgressBar progressBar;  //进度条控件
    protected TextView textView;        //文本提示控件
    protected ImageView imageView;      //图片提示控件
    protected View createListHeaderView()
    {
        // Inflates head_refresh with no parent and keeps its spinner, text and arrow in the fields
        // above, replacing any views from an earlier call. It starts in the idle pull state with
        // the spinner hidden.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.head_refresh, null);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_view);
        textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText("下拉刷新");
        imageView = (ImageView) view.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.default_ptr_flip);
        progressBar.setVisibility(View.GONE);
        return view;
    }
    protected ProgressBar footerProgressBar; //尾布局忙提示控件
    protected TextView footerTextView;      //尾布局文本提示控件
    protected ImageView footerImageView;    //尾布局图片提示控件
    /*上拉加载的创建提示布局*/
    protected View createListFooterView()
    {
        // Inflates footer_refresh the same way and fills the footer fields, starting idle with the
        // arrow shown and the spinner hidden.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.footer_refresh, null);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) view.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) view.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.default_ptr_flip);
        footerTextView.setText("上拉加载更多...");
        return view;
    }

    protected void showMsg(String msg)
    {
        // Shows a short toast, using the hosting activity as context.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
