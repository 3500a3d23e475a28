/*
 * Shows a paged forum thread list in a ListView with swipe-to-refresh and load-more. Each page is
 * posted to the server with a 1-based "start" page number, and MyAdapter either replaces its rows
 * (page 1) or appends to them (later pages). The pageNumber, pageMaxNumber and totalSize fields
 * are shared by the request callbacks and the paging queries onPushEnable and isLoadMore. Each row
 * is one of three layouts, chosen by how many images the thread has. Tapping a row, an author
 * avatar or a picture opens the matching detail, profile or photo screen, and an EventBus event
 * reloads from page 1.
 */
package com.dralaria.husa.fragment.hsk;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.activity.hsk.TopicThemeAddActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.activity.me.PersonalCoreActivity;
import com.dralaria.husa.bean.HskThreadDataUpBean;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * Description 帖子列表
 */
public class ThreadListFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener,View.OnClickListener,BaseActivity.OnRefreshListener {
    /**
     * ListView that MyAdapter fills; set in onCreateView and wired to the adapter and click
     * listener in initWidget.
     */
    private ListView threadListLV;
    /**
     * Holds every loaded row across pages; created in initData before initWidget attaches it to
     * the list.
     */
    private MyAdapter myAdapter;
    /**
     * Page that is requested next or was last requested, starting at 1; onRefresh and the EventBus
     * event reset it, onLoadMore increments it, and onFailure decrements it.
     */
    private int pageNumber=1;
    /**
     * Page count from the response's "pages" field; it stays 1 until the first successful
     * response.
     */
    private int pageMaxNumber=1;
    private String TAG="com.dralaria.husa.fragment.hsk.ThreadListFragment";
    private ImageView sendThreadIV;
    /**
     * Total item count from the response's "totalSize" field; 0 until a response arrives or when
     * the server has no threads.
     */
    private int totalSize=0;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_hsk_thread_list,container,false);
        threadListLV= (ListView) view.findViewById(R.id.lv_hsk_thread_list);
        sendThreadIV= (ImageView) view.findViewById(R.id.iv_hsk_send_thread);
        // The isRegistered guard means a second onCreateView on the same instance does not
        // register it twice; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Passes this fragment as the refresh listener, which ties onRefresh, onLoadMore,
        // onPushEnable and isLoadMore to the swipe layout.
        initSwipe(view,this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run first because it creates myAdapter, and initWidget then hands that
        // adapter to the ListView.
        initData();
        initWidget();
    }

    protected void initData(){
        // Starts from page 1 so the first response replaces the list rather than appending to it.
        pageNumber=1;
        myAdapter=new MyAdapter();
        loadHotdownList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the guarded register in onCreateView so that the destroyed fragment no longer
        // receives HskThreadDataUpBean events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
    @Subscribe
    public void onEventMainThread(HskThreadDataUpBean data) {
        // Resetting to page 1 makes setJsonArray discard the old rows and show a fresh first page.
        pageNumber=1;
        loadHotdownList();
    }

    protected void initWidget(){
        threadListLV.setAdapter(myAdapter);
        threadListLV.setOnItemClickListener(this);
        sendThreadIV.setOnClickListener(this);
    }

    /**
     * @category 加载帖子热贴列表
     */
    private void loadHotdownList() {
        // The request sends an empty "name" and the current pageNumber as "start"; the final false
        // argument is passed to HuSaHttp unchanged.
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("name", "");
        params.put("start", pageNumber);
        KJLoger.log(TAG, "=============" + params.getUrlParams().toString());
        HuSaHttp.getInstance().post("http://app.forum.example/app/thread/hotdownlist", params, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Both indicators are stopped on success and on failure, so the swipe layout never
                // stays in a loading state after a reply.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "=============" + jsonObject);
                try {
                    JSONObject dataJO = jsonObject.getJSONObject("data");
                    JSONArray threadHotListJsonArray = dataJO.getJSONArray("list");
                    // pages and totalSize are refreshed on every response, so onPushEnable and
                    // isLoadMore always use the latest server counts.
                    pageMaxNumber = dataJO.getInt("pages");
                    totalSize=dataJO.getInt("totalSize");
                    // Passing pageNumber lets the adapter decide between replacing (page 1) and
                    // appending (any later page).
                    myAdapter.setJsonArray(threadHotListJsonArray, pageNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the increment made by onLoadMore so that the next load-more asks for the
                // same page again; for example, a failed page 3 sets pageNumber back to 2, and the
                // next onLoadMore requests 3 again. Page 1 is never lowered.
                if(pageNumber>1){
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                Toast.makeText(getActivity(), getString(R.string.str_net_erro), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // getItemAtPosition returns the JSONObject from MyAdapter.getItem, which holds the
            // "threadInfo" and "memberInfo" objects.
            JSONObject threadJsonObject= (JSONObject) parent.getItemAtPosition(position);
            JSONObject threadInfoJO=threadJsonObject.getJSONObject("threadInfo");
            String tzId=threadInfoJO.getString("id");
            Intent in=new Intent(getActivity(), TzDetailActivity.class);
            in.putExtra("id",tzId);
            // The whole row object is passed as a string, along with the thread id and its "name",
            // so the detail screen gets the list data without parsing it again.
            in.putExtra("content",threadJsonObject.toString());
            in.putExtra("name",threadInfoJO.getString("name"));
            startActivity(in);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_hsk_send_thread:
                // The login state is read from the "husa_config" preferences; if the "is_login"
                // key is missing, it is treated as logged out.
                boolean isLogin=PreferenceHelper.readBoolean(getActivity(),"husa_config","is_login",false);
                if(isLogin){
                    Intent in=new Intent(getActivity(), TopicThemeAddActivity.class);
                    // Opens the compose screen with request code 901 for its result.
                    startActivityForResult(in, 901);
                }else {
                    // When logged out, a login popup is centred over the tapped button instead of
                    // opening the compose screen.
                    new LoginPopWindow(getActivity()).showAtLocation(v, Gravity.CENTER, 0, 0);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A pull-down refresh always restarts at page 1, which clears the rows already loaded.
        pageNumber=1;
        loadHotdownList();
    }

    @Override
    public void onLoadMore() {
        // The page is incremented before the request is sent; onFailure lowers it again if the
        // request fails.
        pageNumber++;
        loadHotdownList();
    }

    @Override
    public boolean onPushEnable() {
        // Returns true when the server reported no items or the page counter has passed the last
        // page, for example pageNumber 4 with pageMaxNumber 3.
        return totalSize==0||pageNumber>pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Returns true while another page exists; with pageMaxNumber 3, pageNumber 2 gives true
        // and pageNumber 3 gives false.
        return pageNumber+1<=pageMaxNumber;
    }

    /**
     * Adapter over one growing JSONArray of thread rows, with one view type for each image layout.
     */
    private class  MyAdapter extends BaseAdapter{
        /**
         * Starts empty, so the list shows no rows and getItemViewType skips its lookup until the
         * first page arrives.
         */
        private JSONArray list=new JSONArray();
        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject=null;
            try {
                // An out-of-range position makes getJSONObject throw, and this method then returns
                // null.
                jsonObject= list.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Page 1 swaps in a new array, and any other page appends each incoming object after the
         * existing ones. For example, 10 rows plus a page 2 of 10 gives 20. A null input leaves
         * the rows unchanged but still notifies the list.
         */
        private void setJsonArray(JSONArray list,int pageNumber){
            try {
                if(list!=null){
                    if(pageNumber==1){
                        this.list=new JSONArray();
                    }
                    int len=list.length();
                    for (int i = 0; i < len; i++){
                        // Inserting at index this.list.length() appends the item in order at the
                        // end of the array.
                        this.list.put(this.list.length(),list.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getViewTypeCount() {
            // Must match the three values getItemViewType returns (0, 1, 2), because ListView only
            // hands back a recycled convertView of the same type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type=0;
            try {
                if(list!=null&&list.length()>0) {
                    JSONObject threadObject = (JSONObject) list.get(position);
                    JSONObject threadInfoJO = threadObject.getJSONObject("threadInfo");
                    // A missing or null imageList and an empty imageList both give the text-only
                    // layout 0.
                    if (threadInfoJO.isNull("imageList")||threadInfoJO.getJSONArray("imageList").length() == 0) {
                        type = 0;
                    } else if (threadInfoJO.getJSONArray("imageList").length() == 1) {
                        type = 1;
                    } else if (threadInfoJO.getJSONArray("imageList").length() >= 3) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Any missing field from here on throws JSONException, which the catch at the end
                // handles.
                JSONObject threadJsonObject = (JSONObject) list.get(position);
                JSONObject threadInfoJO=threadJsonObject.getJSONObject("threadInfo");
                JSONObject memberInfojO=threadJsonObject.getJSONObject("memberInfo");
                // Kept final so that the avatar click listener created below can capture it.
                final String memberId=memberInfojO.getString("id");
                int screenWidth= ScreenTools.instance(getActivity()).getScreenWidth();
                ViewHolder viewHolder=null;
                switch (getItemViewType(position)){
                    case 0:
                        // A null tag means the view is not one of these rows, such as the blank
                        // View made in the catch below, so a new row is inflated instead of being
                        // reused.
                        if(convertView==null||convertView.getTag()==null){
                            viewHolder=new ViewHolder();
                            viewHolder.type=0;
                            convertView=View.inflate(getActivity(), R.layout.item_thread_list_jx,null);
                            viewHolder.titleTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_title);
                            viewHolder.memoTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_memo);
                            viewHolder.photoIV= (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_photo);
                            viewHolder.nameTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_name);
                            viewHolder.topicTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_topic);
                            viewHolder.browseTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count);
                            viewHolder.replyTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count);
                            viewHolder.tagIV= (ImageView) convertView.findViewById(R.id.iv_item_thread_list_tag);
                            convertView.setTag(viewHolder);
                        }else{
                            viewHolder= (ViewHolder) convertView.getTag();
                        }
                        viewHolder.titleTV.setText(threadInfoJO.getString("name"));
                        // A JSON null memo is shown as empty text rather than read with getString.
                        viewHolder.memoTV.setText(threadInfoJO.isNull("memo") ? "" : threadInfoJO.getString("memo"));
                        HuSaUtils.getInstance(getActivity()).useFrescoLoadUserPhotoImage2View(viewHolder.photoIV, memberInfojO.getString("icon"));
                        viewHolder.nameTV.setText(memberInfojO.getString("nickName"));
                        viewHolder.topicTV.setVisibility(View.GONE);
                        viewHolder.browseTV.setText(threadInfoJO.getString("browseCount"));
                        viewHolder.replyTV.setText(threadInfoJO.getString("replyCount"));
                        break;
                    case 1:
                        if(convertView==null||convertView.getTag()==null){
                            viewHolder=new ViewHolder();
                            viewHolder.type=1;
                            convertView=View.inflate(getActivity(), R.layout.item_thread_list_jx_one_pic,null);
                            viewHolder.titleTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_title);
                            viewHolder.photoIV= (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_photo);
                            viewHolder.nameTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_name);
                            viewHolder.topicTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_topic);
                            viewHolder.browseTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count);
                            viewHolder.replyTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count);
                            viewHolder.tagIV= (ImageView) convertView.findViewById(R.id.iv_item_thread_list_tag);
                            viewHolder.picOneIV= (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic);
                            convertView.setTag(viewHolder);
                        }else{
                            viewHolder= (ViewHolder) convertView.getTag();
                        }
                        viewHolder.titleTV.setText(threadInfoJO.getString("name"));
                        HuSaUtils.getInstance(getActivity()).useFrescoLoadUserPhotoImage2View(viewHolder.photoIV, memberInfojO.getString("icon"));
                        // getItemViewType sends only rows with at least one image here, so index 0
                        // exists.
                        HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(viewHolder.picOneIV, threadInfoJO.getJSONArray("imageList").getString(0));
                        viewHolder.nameTV.setText(memberInfojO.getString("nickName"));
                        viewHolder.topicTV.setVisibility(View.GONE);
                        viewHolder.browseTV.setText(threadInfoJO.getString("browseCount"));
                        viewHolder.replyTV.setText(threadInfoJO.getString("replyCount"));
                        // The whole image array is stored on the picture view so that picOnClick
                        // can open the full set from the view alone.
                        viewHolder.picOneIV.setTag(threadInfoJO.getJSONArray("imageList"));
                        viewHolder.picOneIV.setOnClickListener(picOnClick);
                        break;
                    case 2:
                        if(convertView==null||convertView.getTag()==null){
                            viewHolder=new ViewHolder();
                            viewHolder.type=2;
                            convertView=View.inflate(getActivity(), R.layout.item_thread_list_jx_three_pic,null);
                            viewHolder.titleTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_title);
                            viewHolder.photoIV= (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_photo);
                            viewHolder.nameTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_name);
                            viewHolder.topicTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_topic);
                            viewHolder.browseTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count);
                            viewHolder.replyTV= (TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count);
                            viewHolder.picOneIV= (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_one);
                            viewHolder.picTwoIV= (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_two);
                            viewHolder.tagIV= (ImageView) convertView.findViewById(R.id.iv_item_thread_list_tag);
                            viewHolder.picThreeIV= (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_three);
                            convertView.setTag(viewHolder);
                        }else{
                            viewHolder= (ViewHolder) convertView.getTag();
                        }
                        viewHolder.titleTV.setText(threadInfoJO.getString("name"));
                        HuSaUtils.getInstance(getActivity()).useFrescoLoadUserPhotoImage2View(viewHolder.photoIV, memberInfojO.getString("icon"));
                        JSONArray tzImageArray=threadInfoJO.getJSONArray("imageList");
                        // Splits the screen width minus 60 px into three. With a width of 1080,
                        // imagePH is (1080-60)/3 = 340, and imagePW is 340*2/3 = 226 with integer
                        // division. imagePH is passed as the width and imagePW as the height.
                        int imagePH=(screenWidth-60)/3;
                        int imagePW=imagePH*2/3;
                        viewHolder.picOneIV.setLayoutParams(new LinearLayout.LayoutParams(imagePH,imagePW));
                        viewHolder.picTwoIV.setLayoutParams(new LinearLayout.LayoutParams(imagePH,imagePW));
                        viewHolder.picThreeIV.setLayoutParams(new LinearLayout.LayoutParams(imagePH,imagePW));
                        SimpleDraweeView[] simpleDraweeViewArr={viewHolder.picOneIV,viewHolder.picTwoIV,viewHolder.picThreeIV};
                        // Only the first three images are loaded into the three slots; any further
                        // images are skipped but stay in the array passed to the viewer.
                        for(int a=0;a<tzImageArray.length();a++){
                            if(a<3){
                                HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(simpleDraweeViewArr[a], tzImageArray.getString(a));
                            }
                        }
                        // All three slots share the same tag, so tapping any of them opens the
                        // full image list.
                        viewHolder.picOneIV.setTag(tzImageArray);
                        viewHolder.picTwoIV.setTag(tzImageArray);
                        viewHolder.picThreeIV.setTag(tzImageArray);
                        viewHolder.picOneIV.setOnClickListener(picOnClick);
                        viewHolder.picTwoIV.setOnClickListener(picOnClick);
                        viewHolder.picThreeIV.setOnClickListener(picOnClick);
                        viewHolder.nameTV.setText(memberInfojO.getString("nickName"));
                        viewHolder.topicTV.setVisibility(View.GONE);
                        viewHolder.browseTV.setText(threadInfoJO.getString("browseCount"));
                        viewHolder.replyTV.setText(threadInfoJO.getString("replyCount"));
                        break;
                }
                // The badge is shown when any of the three status fields is "Yes"; each of those
                // fields must be present, or getString throws.
                boolean isShowTAG=false;
                if("Yes".equals(threadInfoJO.getString("hotStatus"))||"Yes".equals(threadInfoJO.getString("fineStatus"))||"Yes".equals(threadInfoJO.getString("topStatus"))){
                    isShowTAG=true;
                }
                //热贴选中
                if("Yes".equals(threadInfoJO.getString("hotStatus"))){
                    viewHolder.tagIV.setBackground(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_re));
                }
                //精帖选中
                if("Yes".equals(threadInfoJO.getString("fineStatus"))){
                    viewHolder.tagIV.setBackground(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_jing));
                }
                //置顶选中
                if("Yes".equals(threadInfoJO.getString("topStatus"))){
                    viewHolder.tagIV.setBackground(ContextCompat.getDrawable(getActivity(),R.mipmap.ic_ding));
                }
                // The visibility is set on every bind, so a recycled row that had a badge hides it
                // again when the new thread has none.
                viewHolder.tagIV.setVisibility(isShowTAG?View.VISIBLE:View.GONE);
                // The listener is replaced on every bind, so a recycled avatar opens the profile
                // of the current row's author and not a previous one.
                viewHolder.photoIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in=new Intent(getActivity(), PersonalCoreActivity.class);
                        in.putExtra("id", memberId);
                        startActivity(in);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // If parsing failed before a view existed, an empty View is returned because
                // getView must not return null; it has no tag, so it is inflated anew when it is
                // recycled.
                if(convertView==null){
                    convertView=new View(getActivity());
                }
            }
            return convertView;
        }
    }

    /**
     * Shared by all picture views; it depends on getView having stored the image JSONArray as each
     * view's tag.
     */
    private View.OnClickListener picOnClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONArray imageArray= (JSONArray) v.getTag();
            // A view with no tag, or with an empty array, does nothing, so the photo viewer is
            // only opened when there are images.
            if(imageArray!=null&&imageArray.length()>0){
                Intent in=new Intent(getActivity(), PhotoLookActivity.class);
                in.putExtra("imageList",imageArray.toString());
                startActivity(in);
            }
        }
    };

    /**
     * Caches one row's child views in the convertView tag. memoTV is only filled for layout 0,
     * picOneIV for layouts 1 and 2, and picTwoIV and picThreeIV only for layout 2.
     */
    private class ViewHolder{
        private TextView titleTV;
        private TextView memoTV;
        private ImageView tagIV;
        private SimpleDraweeView photoIV;
        private TextView nameTV;
        private TextView topicTV;
        private TextView browseTV;
        private TextView replyTV;
        private SimpleDraweeView picTwoIV;
        private SimpleDraweeView picThreeIV;
        private SimpleDraweeView picOneIV;
        private int type;
    }

}
