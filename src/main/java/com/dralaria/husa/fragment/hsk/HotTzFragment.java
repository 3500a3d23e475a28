/*
 * Shows a paged list of hot threads under an auto-turning banner header, and opens details, photo
 * viewers or banner targets when items are tapped. initData reads the saved login values, requests
 * page 1 and fills the banner list from cached JSON; initWidget builds the adapter, banner header
 * and scroll listener. Pages are requested through loadHotThreadList, and scrolling to the end
 * moves page_number forward. rollbackPendingPage steps page_number back when a request fails or is
 * cancelled. MyAdapter keeps every loaded row in one JSONArray, replacing it on page 1 and
 * appending on later pages.
 */
package com.dralaria.husa.fragment.hsk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.ui.CustomImageView;
import com.dralaria.husa.ui.Image;
import com.dralaria.husa.ui.NineGridlayout;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.HusaScheme;
import com.dralaria.husa.utils.HusaSchemeUtil;
import com.dralaria.husa.utils.ScreenTools;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * Description 话说热门帖子
 */
public class HotTzFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    @BindView(id = R.id.prl_hsk_hot_content)
    private ListView mThreadHotListPRL;
    private MyAdapter myAdapter;
    /**
     * ListView position of the last row on screen, set by onScroll; it counts the banner header,
     * so it is compared against the adapter count in onScrollStateChanged.
     */
    private int visibleLastIndex;
    private String token, uid;
    /**
     * Banner entries, each stored as "icon&&url"; this same list is handed to the banner in
     * initBanner, and LocalImageHolderView splits each entry back apart.
     */
    private List<String> mHomeDataList = new ArrayList<String>();
    /**
     * One-based page sent as "start"; it is raised before a request is made and lowered again by
     * rollbackPendingPage if that request does not complete.
     */
    private int page_number = 1;
    /**
     * Total page count taken from the last successful response; it stays 1 until then, so the
     * first scroll to the end stops paging if no page has loaded.
     */
    private int page_max_number = 1;
    private ConvenientBanner banner;
    private String TAG = "com.dralaria.husa.fragment.hsk.HotTzFragment";
    /**
     * Cleared once page_number passes page_max_number; after that, scrolling to the end never
     * triggers another request.
     */
    private boolean isLastRow = true;
    /**
     * True while a request is in flight; it blocks new scroll-triggered loads and tells
     * rollbackPendingPage whether there is a page to undo.
     */
    private boolean isLoading = false;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
            Bundle bundle) {
        View view = inflater
                .inflate(R.layout.fragment_hsk_hot_tz, container, false);
        return view;
    }

    @Override
    protected void initData() {
        super.initData();
        token = PreferenceHelper.readString(getActivity(), "husa_config",
                "login_token", "");
        uid = PreferenceHelper.readString(getActivity(), "husa_config",
                "user_uid", "");
        loadHotThreadList();
        initBannerData();
    }

    private void initBannerData() {
        try {
            // The cached banner JSON is an array whose items each hold a recommendInfo object with
            // icon and url; a missing key throws JSONException and stops the loop, keeping only
            // the entries already added.
            String oldJsonStr = PreferenceHelper.readString(getActivity(), "banner_data", "thread_banner_list");
            if(oldJsonStr!=null&&!"".equals(oldJsonStr)){
                JSONTokener bannerTokener = new JSONTokener(oldJsonStr);
                JSONArray bannerArray = (JSONArray)bannerTokener.nextValue();
                for(int i=0;i<bannerArray.length();i++){
                    JSONObject bannerItem = bannerArray.getJSONObject(i);
                    JSONObject recommendInfoObject= bannerItem.getJSONObject("recommendInfo");

                    String iconStr =recommendInfoObject.getString("icon");
                    String urlStr =recommendInfoObject.getString("url");
                    // The "&&" joiner is what UpdateUI splits on, so the icon and url stay paired
                    // in one string.
                    mHomeDataList.add(iconStr+"&&"+urlStr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadHotThreadList() {
        // Set before posting so a second scroll event cannot start a parallel request for the same
        // page.
        isLoading = true;
        HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
        prarms.put("name", "");
        prarms.put("start", page_number);
        KJLoger.log(TAG, "============="+prarms.getUrlParams().toString());
        http.post("http://203.0.113.10/app/thread/hotlist", prarms,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        KJLoger.log(TAG, "=============" + t);
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            // Only this code value counts as a good response; any other value
                            // rolls back the page and shows the network error toast.
                            if ("000000".equals(jsonObject.getString("code"))) {
                                JSONObject json_data = jsonObject
                                        .getJSONObject("data");
                                JSONArray threadHotListJsonArray = json_data.getJSONArray("list");
                                // Refreshes the page limit on every successful load, so the
                                // end-of-list check in the scroll listener uses the newest count.
                                page_max_number = json_data.getInt("pages");
                                // Cleared before handing rows to the adapter, so a later
                                // rollbackPendingPage cannot undo a page that has already been
                                // applied.
                                isLoading = false;
                                myAdapter.setJsonArray(threadHotListJsonArray,page_number);
                            } else {
                                // The page counter is undone, so the next scroll to the end asks
                                // for the same page again instead of skipping it.
                                rollbackPendingPage();
                                Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A missing data, list or pages key lands here while isLoading is
                            // still set, so the rollback below does take effect.
                            e.printStackTrace();
                            rollbackPendingPage();
                            Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        KJLoger.log(TAG, "========" + strMsg);
                        rollbackPendingPage();
                        Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void rollbackPendingPage() {
        // Acts only while a request is pending, so repeated calls, such as a failure followed by
        // onPause, lower page_number only once.
        if (isLoading) {
            isLoading = false;
            page_number--;
        }
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // The adapter must exist before the list is bound and before any load result calls
        // setJsonArray on it.
        myAdapter = new MyAdapter();
        initBanner();
        initListView();
    }

    private void initListView() {
        mThreadHotListPRL.setOnItemClickListener(this);
        mThreadHotListPRL.setAdapter(myAdapter);
        mThreadHotListPRL.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                //下滑到底部继续加载更多数据
                int itemsLastIndex = myAdapter.getCount()-1;    //数据集最后一项的索引
                int lastIndex = itemsLastIndex + 1;
                    // Loads more only when the scroll has settled, the last row is on screen,
                    // nothing is loading and the end has not been reached.
                    if (isLastRow && !isLoading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
                    page_number++;//加载更多功能的代码
                    // For example, with page_max_number 3 and page_number raised from 3 to 4, no
                    // request is sent and isLastRow is cleared.
                    if(page_number<=page_max_number){
                        loadHotThreadList();
                    }else{
                        isLastRow = false;
                        Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Gives the position of the bottom row on screen; for example, 8 rows on screen
                // starting at 3 gives 10.
                visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
    }

    private void initBanner() {
        View headerView = View.inflate(getActivity(), R.layout.item_hot_tz_banner, null);
        // The banner lives inside a header view, so it scrolls with the list and takes ListView
        // position 0.
        banner = (ConvenientBanner) headerView.findViewById(R.id.cb_head_rw_banner);
        // 设置指示器
        banner.setPageIndicator(new int[] { R.mipmap.ic_home_p_no, R.mipmap.ic_home_p_yes });
        // 设置广告数据
        banner.setPages(new CBViewHolderCreator<LocalImageHolderView>() {
            @Override
            public LocalImageHolderView createHolder() {
                return new LocalImageHolderView();
            }
        }, mHomeDataList);
        // The header added here shifts every data row down by one in ListView positions, which
        // onItemClick and the scroll check both allow for.
        mThreadHotListPRL.addHeaderView(headerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 开始自动翻页
        banner.startTurning(5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 停止翻页
        banner.stopTurning();
        // Pending requests are cancelled, and the rollback after this undoes their page increment,
        // so paging can resume on the same page later.
        http.cancelAll();
        rollbackPendingPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // getItemAtPosition goes through the header-aware adapter, so position 0 is the banner
            // header and returns null, which the check below ignores.
            JSONObject json = (JSONObject) parent.getItemAtPosition(position);
            if (json == null) {
                return;
            }
            JSONObject threadInfo = json.getJSONObject("threadInfo");
            String tzId = threadInfo.getString("id");
            Intent intent = new Intent(getActivity(), TzDetailActivity.class);
            intent.putExtra("id", tzId);
            // The whole row JSON is passed along with the id and name, so the detail screen gets
            // the list data without another lookup.
            intent.putExtra("content", json.toString());
            intent.putExtra("name", threadInfo.getString("name"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends BaseAdapter {
        private JSONArray threadHotListJsonArray = new JSONArray();

        /**
         * Page 1 replaces all stored rows, and any other page appends its rows after the existing
         * ones; a null array leaves the rows unchanged but still refreshes the list.
         */
        private void setJsonArray(JSONArray threadJsonArray,int page_number) {
            try {
                if (threadJsonArray != null) {
                    if(page_number==1){
                        threadHotListJsonArray = new JSONArray();
                    }
                    KJLoger.log(TAG, "==========threadJsonArray====201" + threadJsonArray.toString());
                    for (int i = 0; i < threadJsonArray.length(); i++) {
                        KJLoger.log(TAG, "==========threadJsonArray====" + i);
                        // Putting at index length() appends the row at the end of the stored
                        // array.
                        threadHotListJsonArray.put(threadHotListJsonArray.length(), threadJsonArray.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return threadHotListJsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                // An index out of range is caught here and returns null instead of throwing.
                jsonObject = threadHotListJsonArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row reuses the views cached in its tag, so every field below must be set
            // again for each position.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_topic_detail_thread_hot, null);
                viewHolder = new ViewHolder();
                viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_topic_detail_thread_hot_content);
                viewHolder.iconCV = (CircleImageView) convertView
                        .findViewById(R.id.cv_topic_detail_thread_hot_icon);
                viewHolder.nickNameTV = (TextView) convertView.findViewById(R.id.tv_topic_detail_thread_hot_nickname);
                viewHolder.photoFL = (FrameLayout) convertView
                        .findViewById(R.id.fl_topic_detail_thread_hot_photo);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_topic_detail_thread_hot_time);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_topic_detail_thread_hot_title);
                viewHolder.countTV = (TextView) convertView
                        .findViewById(R.id.tv_topic_detail_thread_hot_photo_count);
                viewHolder.ivMore = (NineGridlayout) convertView.findViewById(R.id.ng_topic_detail_thread_photo);
                viewHolder.ivOne = (CustomImageView) convertView.findViewById(R.id.cv_topic_detail_thread_photo);
                viewHolder.newIV = (ImageView)convertView.findViewById(R.id.tv_thread_new);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                // Adapter positions 0 to 2, the first three rows, show the new badge; all later
                // rows hide it.
                if(position > 2){
                    viewHolder.newIV.setVisibility(View.GONE);
                }else{
                    viewHolder.newIV.setVisibility(View.VISIBLE);
                }
                final JSONObject jsonObject = (JSONObject) threadHotListJsonArray.get(position);
                JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
                final JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
                String iconUrl = memberInfo.getString("icon");
                HuSaUtils.getInstance(getActivity()).loadImage2View(viewHolder.iconCV, iconUrl);
                // A JSON null memo becomes an empty string rather than the text "null".
                String memo = threadInfo.isNull("memo") ? "" : threadInfo.getString("memo");
                viewHolder.contentTV.setText(TextUtils.isEmpty(memo) ? "" : memo);
                viewHolder.nickNameTV.setText(memberInfo.getString("nickName"));
                // These are reset to visible first because a recycled row may have had them hidden
                // by a thread without images.
                viewHolder.photoFL.setVisibility(View.VISIBLE);
                viewHolder.contentTV.setVisibility(View.VISIBLE);
                viewHolder.countTV.setVisibility(View.VISIBLE);
                // Without images, the photo frame, memo text, count label and both image views are
                // all hidden.
                if (threadInfo.isNull("imageList") || threadInfo.getJSONArray("imageList").length() == 0) {
                    viewHolder.photoFL.setVisibility(View.GONE);
                    viewHolder.contentTV.setVisibility(View.GONE);
                    viewHolder.countTV.setVisibility(View.GONE);
                    viewHolder.ivMore.setVisibility(View.GONE);
                    viewHolder.ivOne.setVisibility(View.GONE);
                } else if (threadInfo.getJSONArray("imageList").length() == 1) {
                    final JSONArray imageList = threadInfo.getJSONArray("imageList");
                    viewHolder.ivMore.setVisibility(View.GONE);
                    viewHolder.ivOne.setVisibility(View.VISIBLE);
                    // One image gets a nominal 1280 by 800 size, which handlerOneImage uses only
                    // for its aspect ratio and maximum size.
                    Image image = new Image(imageList.getString(0), 1280, 800);
                    handlerOneImage(viewHolder, image);
                    // The click reads imageList from this row's threadInfo, captured as final, so
                    // the viewer gets the images of the row that was tapped.
                    viewHolder.ivOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(getActivity(),
                                        PhotoLookActivity.class);
                                intent.putExtra("imageList", threadInfo.getJSONArray("imageList").toString());
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    final JSONArray imageList = threadInfo.getJSONArray("imageList");
                    viewHolder.ivMore.setVisibility(View.VISIBLE);
                    viewHolder.ivOne.setVisibility(View.GONE);
                    List<Image> imageList02 = new ArrayList<Image>();
                    for (int z = 0; z < imageList.length(); z++) {
                        // Each image in the grid gets a nominal 400 by 300 size.
                        Image image = new Image(imageList.getString(z), 400, 300);
                        imageList02.add(image);
                    }
                    // The grid count is capped at 3, so 5 images show 3 tiles while all 5 are
                    // passed as image data.
                    if (imageList.length() > 3) {
                        viewHolder.ivMore.setPicCount(3);
                    } else {
                        viewHolder.ivMore.setPicCount(imageList.length());
                    }
                    viewHolder.ivMore.setLrMargin(30);
                    viewHolder.ivMore.setImagesData(imageList02);
                    viewHolder.ivMore.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), PhotoLookActivity.class);
                            intent.putExtra("imageList", imageList.toString());
                            startActivity(intent);
                        }
                    });
                }
                viewHolder.titleTV.setText(threadInfo.getString("name"));
                String publishDateStr = threadInfo.getString("publishDate");
                try {
                    // Turns the publish date into a label relative to the current time; if parsing
                    // fails, timeTV is not updated for this row.
                    publishDateStr = HuSaUtils.getInstance(getActivity()).getDateLabel(new Date(),publishDateStr);
                    viewHolder.timeTV.setText(publishDateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The count label comes from imageLength, not from the size of imageList.
                viewHolder.countTV.setText(String.format("共%s张", threadInfo.getInt("imageLength")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private void handlerOneImage(ViewHolder holder, Image image) {
            ScreenTools screentools = ScreenTools.instance(getActivity());
            // The largest side allowed is the screen width less 80 dp; for example, a 1080 px
            // screen at density 3 gives 1080 - 240 = 840 px.
            int item_image_view_one_width = screentools.getScreenWidth() - screentools.dip2px(80);
            int image_one_width = screentools.dip2px(image.getWidth());
            int image_one_height = screentools.dip2px(image.getHeight());
            // Square or tall images have their height capped, and wide images have their width
            // capped; in both cases the other side keeps the image's ratio.
            if (image.getWidth() <= image.getHeight()) {// 高图模式
                // 大于最大边长，则高
                // －》 == 最大边长
                // 宽 － 》原比例
                if (image_one_height > item_image_view_one_width) {
                    image_one_height = item_image_view_one_width;
                    image_one_width = (image_one_height * image.getWidth()) / image.getHeight();
                }
            } else {// 普通模式
                if (image_one_width > item_image_view_one_width) {
                    // 大于最大边长，则宽
                    // －》 == 最大边长
                    // 高 － 》原比例
                    image_one_width = item_image_view_one_width;
                    // With the 1280 by 800 size at density 3, the width is 3840 px, which is over
                    // 840, so the width becomes 840 and the height becomes 840 * 800 / 1280 = 525.
                    image_one_height = (image_one_width * image.getHeight()) / image.getWidth();
                }
            }
            ViewGroup.LayoutParams layoutParams = holder.ivOne.getLayoutParams();
            layoutParams.height = image_one_height;
            layoutParams.width = image_one_width;
            holder.ivOne.setLayoutParams(layoutParams);
            holder.ivOne.setClickable(true);
            holder.ivOne.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The computed width is passed along with the url, together with the layout size set
            // above.
            holder.ivOne.setImageUrl(image.getUrl(), image_one_width);
        }

        private class ViewHolder {
            private CircleImageView iconCV;
            private TextView titleTV;
            private TextView nickNameTV;
            private TextView contentTV;
            private FrameLayout photoFL;
            private TextView timeTV;
            private TextView countTV;
            private NineGridlayout ivMore;
            private CustomImageView ivOne;
            private ImageView newIV;
        }
    }

    class LocalImageHolderView implements Holder<String> {
        /**
         * One ImageView per holder, made in createView and reused by every UpdateUI call on that
         * holder.
         */
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, String data) {
            // keep a trailing empty url so the second part always exists
            String[] macthers = data.split("&&", -1);
            HuSaUtils.getInstance(context).loadImage2View(imageView, macthers[0]);
            // The link is kept in the view's tag, so the click listener reads the link bound most
            // recently to this view, not one captured earlier.
            imageView.setTag(macthers[1]);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = (String) imageView.getTag();
                    goRecommend(url);
                }
            });
        }
    }

    /**
     * 轮播点击
     * 
     * @param url
     */
    private void goRecommend(String url) {
        // An empty link, such as the second part of "a.png&&", means the banner tap does nothing.
        if (!TextUtils.isEmpty(url) ) {
            Intent intent;
            // A web address opens the web activity; any other string is parsed as an app scheme,
            // which gives the activity class to open and the id to pass.
            if (HuSaUtils.getInstance(getActivity()).IsUrl(url)) {
                intent = new Intent(getActivity(), RecommendWebActivity.class);
                intent.putExtra("url", url);
            } else {
                HusaScheme sh = HusaSchemeUtil.parseScheme(url);
                intent = new Intent(getActivity(), sh.getEntityClass());
                intent.putExtra("id", sh.getId());
            }
            getActivity().startActivity(intent);
        }

    }
}
