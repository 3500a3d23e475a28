/*
 * Drives the home screen: it fills a ConvenientBanner from a banner JSON list cached in
 * preferences, fetches a page of hot threads over HTTP and builds one item view per thread through
 * the view interface, and shows one of two pop-up windows based on a stored login flag. Banner
 * entries are packed as "icon&&url" strings, which LocalImageHolderView splits apart again. Taps
 * on banners and on threads both go through goRecommend, which opens either a web page activity or
 * an entity activity chosen from a parsed scheme. loadHomeViewPagerData must run before
 * showHomeLogin, since the pop-ups are anchored to the banner it stores.
 */
package com.dralaria.husa.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.adapter.HomeViewPagerAdapter;
import com.dralaria.husa.model.IHomeModel;
import com.dralaria.husa.model.impl.HomeModel;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.ui.CustomImageView;
import com.dralaria.husa.ui.Image;
import com.dralaria.husa.ui.LoginOkPopWindow;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.ui.NineGridlayout;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.HusaScheme;
import com.dralaria.husa.utils.HusaSchemeUtil;
import com.dralaria.husa.utils.ScreenTools;
import com.dralaria.husa.view.IHomeView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * Home Presenter
 * 
 */
public class HomePresenter {
    private String TAG = HomePresenter.class.getName();
    private IHomeView mIHomeView;
    private IHomeModel mIHomeModel;
    /**
     * Banner entries as "icon&&url"; loadHomeViewPagerData appends without clearing, so a second
     * call adds the cached entries again.
     */
    private List<String> mHomeDataList = new ArrayList<String>();
    private HomeViewPagerAdapter mHomeViewPagerAdapter;
    private ConvenientBanner mViewPager;
    private LoginPopWindow mLoginPopWindow;
    private LoginOkPopWindow mLoginOkPopWindow;
    private KJHttp http;
    /**
     * Set once at construction, so every date label built in fillHotThread is relative to this
     * instant, not to when a response arrives.
     */
    private Date nowDate=new Date();
    /**
     * Sent as "start" by loadHotThread; nothing in this class changes it, so it stays 1.
     */
    private int pageNumber=1;
    public HomePresenter(IHomeView mIHomeView) {
	super();
	this.mIHomeView = mIHomeView;
	mIHomeModel=new HomeModel();
	// The view's context must be a HomeActivity, or these casts throw ClassCastException.
	mLoginPopWindow=new LoginPopWindow((HomeActivity) mIHomeView.getContext());
	mLoginOkPopWindow=new LoginOkPopWindow((HomeActivity) mIHomeView.getContext());
	http=new KJHttp();
    }
    
    public void loadHomeViewPagerData(ConvenientBanner viewPager){
	mViewPager=viewPager;
	 try {
	     // Reads key "home_banner_list" from the "banner_data" preference file; a missing or empty
	     // value leaves the list untouched.
	     String bannerData=PreferenceHelper.readString(mIHomeView.getContext(), "banner_data", "home_banner_list");
	     if(bannerData!=null&&!"".equals(bannerData)){
		 JSONTokener jsonTokener=new JSONTokener(bannerData);
		 // The cached text must hold a JSON array; another JSON value fails this cast with a
		 // ClassCastException, which the JSONException handler does not catch.
		 JSONArray jsonArray=(JSONArray) jsonTokener.nextValue();
		 for(int i=0;i<jsonArray.length();i++){
		     String icon=jsonArray.getJSONObject(i).getJSONObject("recommendInfo").getString("icon");
		     String url=jsonArray.getJSONObject(i).getJSONObject("recommendInfo").getString("url");
		     // One String carries both values through the banner API. A malformed element throws
		     // and ends the loop, keeping the entries added before it.
		     mHomeDataList.add(icon+"&&"+url);
		 }
	     }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	// Runs even when nothing was cached, so the banner is given an empty page list in that case.
	mViewPager.setPages(new CBViewHolderCreator<LocalImageHolderView>() {
			@Override
			public LocalImageHolderView createHolder() {
				return new LocalImageHolderView();
			}
		}, mHomeDataList);
    }
    
    /**
     * Anchors the pop-up to mViewPager, which is only set by loadHomeViewPagerData.
     */
    public void showHomeLogin(){
	boolean isLogin=PreferenceHelper.readBoolean(mIHomeView.getContext(), "husa_config", "is_login");
	if(!isLogin){
	    mLoginPopWindow.showAtLocation(mViewPager, Gravity.LEFT, 0, 0);
	}else{
	    mLoginOkPopWindow.showAtLocation(mViewPager, Gravity.LEFT, 0, 0);
	}
    }
    
    /**
     * Holder for one banner page: createView builds the ImageView first, and UpdateUI later fills
     * it from one packed entry.
     */
    class LocalImageHolderView implements Holder<String> {
	    private ImageView imageView;
		        @Override
		        public View createView(Context context) {
		            imageView = new ImageView(context);
		            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		            return imageView;
		        }

		        @Override
		        public void UpdateUI(Context context, int position, String data) {
			    // urls[0] is the icon and urls[1] the link; the link is kept on the view's tag so
			    // the click listener reads it from the tapped view.
			    String[] urls=data.split("&&");
			    HuSaUtils.getInstance(context).loadImage2View(imageView, urls[0]);
			    imageView.setTag(urls[1]);
			    imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    String u=(String)v.getTag();
				     goRecommend(u);
				}
			    });
		        }
		    }
    
    /**
     * Posts name "" and start pageNumber. On code "000000" the data.list array goes to
     * fillHotThread; other codes, parse errors and failures are only logged.
     */
    public void loadHotThread(){
	final HuSaHttpParams prarms=new HuSaHttpParams(mIHomeView.getContext());
	prarms.put("name", "");
	prarms.put("start", pageNumber);
	KJLoger.log(TAG, "============="+prarms.getUrlParams().toString());
	http.post("http://203.0.113.10/app/thread/hotlist", prarms,false,new HttpCallBack() {

	    @Override
	    public void onSuccess(String t) {
		super.onSuccess(t);
		KJLoger.log(TAG, "============="+t);
		try {
		    
		    JSONObject jsonObject=new JSONObject(t);
		    if("000000".equals(jsonObject.getString("code"))){
			JSONArray threadHotListJsonArray=jsonObject.getJSONObject("data").getJSONArray("list");
			fillHotThread(threadHotListJsonArray);
		    }
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		
	    }

	    @Override
	    public void onFailure(int errorNo, String strMsg) {
		super.onFailure(errorNo, strMsg);
		 KJLoger.log(TAG, "========"+strMsg);
	    }

	});
    }

    /**
     * An empty or null array adds nothing. Each item that parses is added to the view, so repeated
     * calls keep appending. An item whose JSON or date fails is skipped, and the loop goes on.
     */
    public void fillHotThread(JSONArray threadHotListJsonArray) {
	if(threadHotListJsonArray!=null&&threadHotListJsonArray.length()>0){
	    for(int i=0;i<threadHotListJsonArray.length();i++){
		try {
		    final JSONObject thread=threadHotListJsonArray.getJSONObject(i);
		    View view=mIHomeView.getHotThreadItem();
		    CircleImageView iconIV=(CircleImageView)view.findViewById(R.id.iv_home_hot_thread_item_icon);
		    TextView nameTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_name);
		    TextView hfCountTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_hf_count);
		    TextView titleTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_title);
		    NineGridlayout nineGridlayout=(NineGridlayout)view.findViewById(R.id.ng_home_hot_thread_item_photo);
		    CustomImageView customImageView=(CustomImageView)view.findViewById(R.id.cv_home_hot_thread_item_photo);
		    TextView topicTitleTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_topic_title);
		    TextView topicReadCountTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_topic_read_count);
		    TextView topicZcCountTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_topic_zc_count);
		    TextView topicFdCountTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_topic_fd_count);
		    TextView topicCollectCountTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_topic_collect_count);
		    TextView timeTV=(TextView)view.findViewById(R.id.tv_home_hot_thread_item_time);
		    ImageView hotIV=(ImageView)view.findViewById(R.id.iv_home_hot_thread_item_hot);
		    
		    final JSONObject recommendInfo=thread.getJSONObject("recommendInfo");
		    final JSONObject entityInfo=thread.getJSONObject("entityInfo");
		    
		    String icon=recommendInfo.getString("icon");
		    HuSaUtils.getInstance(mIHomeView.getContext()).loadImage2View(iconIV, icon);
		    String memo=entityInfo.getString("memo");
		    // getDateLabel can throw ParseException, which is caught below and drops this item.
		    String nowTime=HuSaUtils.getInstance(mIHomeView.getContext()).getDateLabel(nowDate,entityInfo.getString("publishDate"));
		    hfCountTV.setText(entityInfo.getString("replyCount"));
		    timeTV.setText(nowTime);
		    nameTV.setText(entityInfo.getString("name"));
		    titleTV.setText(memo);
		    
		    // Picks a layout by image count: none or a null list hides both image views, exactly
		    // one uses the single large view, and two or more use the grid.
		    if(entityInfo.isNull("imageList")||entityInfo.getJSONArray("imageList").length()==0){
			nineGridlayout.setVisibility(View.GONE);
			customImageView.setVisibility(View.GONE);
		    }else if(entityInfo.getJSONArray("imageList").length()==1){
			final JSONArray imageList=entityInfo.getJSONArray("imageList");
			nineGridlayout.setVisibility(View.GONE);
			customImageView.setVisibility(View.VISIBLE);
			// A fixed 1280x800 size is passed, not the picture's real size, so handlerOneImage
			// always takes its landscape branch for this call.
			Image  imageOne=new Image(imageList.getString(0), 1280, 800);
			handlerOneImage(customImageView, imageOne);
			customImageView.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
				try {
					Intent intent=new Intent(mIHomeView.getContext(), PhotoLookActivity.class);
					intent.putExtra("imageList", entityInfo.getJSONArray("imageList").toString());
					mIHomeView.getContext().startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    }
			});
		    }else{
			final JSONArray imageList=entityInfo.getJSONArray("imageList");
			nineGridlayout.setVisibility(View.VISIBLE);
			customImageView.setVisibility(View.GONE);
			List<Image> itemList=new ArrayList<Image>();
			for(int z=0;z<imageList.length();z++){
			    // Every grid cell gets the same fixed 400x300 size.
			    Image  imageOne=new Image(imageList.getString(z), 400, 300);
			    itemList.add(imageOne);
			}
			nineGridlayout.setImagesData(itemList);
			nineGridlayout.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
				Intent intent=new Intent(mIHomeView.getContext(), PhotoLookActivity.class);
				intent.putExtra("imageList", imageList.toString());
				mIHomeView.getContext().startActivity(intent);
			    }
			});
		    }
		    // Only the first three items (i = 0, 1, 2) keep the hot badge.
		    if(i>2){
			hotIV.setVisibility(View.GONE);
		    }
		    view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    try {
					goRecommend(recommendInfo.getString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		    });
		    mIHomeView.addHotThread(view);
		} catch (JSONException e) {
		    e.printStackTrace();
		}catch (ParseException e) {
		    e.printStackTrace();
		}
	    }
	}
    }
    
    /**
     * Fits the image within the screen width minus 80dp, keeping its aspect ratio. Example:
     * 1280x800 on a 1080px screen at density 3 gives totalWidth 1080-240=840 and a width of 3840,
     * which exceeds 840; so width=840 and height=800*840/1280=525.
     */
    private  void handlerOneImage(CustomImageView viewHolder, Image image) {
	ScreenTools screentools = ScreenTools.instance(mIHomeView.getContext());
	int totalWidth = (screentools.getScreenWidth() - screentools.dip2px(80));
	int width = screentools.dip2px(image.getWidth());
	int height = screentools.dip2px(image.getHeight());

	if (image.getWidth() <= image.getHeight()) {
	    if (height > totalWidth) {
		height = totalWidth;
		// The ratio uses the dp sizes, so only the scale changes; integer division truncates.
		width = image.getWidth() * height / image.getHeight();
	    }
	} else {
	    if (width > totalWidth) {
		width = totalWidth;
		height = image.getHeight() * width / image.getWidth();
	    }
	}

	ViewGroup.LayoutParams Params = viewHolder.getLayoutParams();
	Params.height = height;
	Params.width = width;
	viewHolder.setLayoutParams(Params);
	viewHolder.setClickable(true);
	viewHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
	viewHolder.setImageUrl(image.getUrl(), width);
	}
    
    /**
     * A null or empty url does nothing. A value that IsUrl accepts opens RecommendWebActivity.
     * Anything else is parsed as a scheme, whose entity class picks the activity and whose id is
     * passed along.
     */
    private void goRecommend(String url){
	if(!TextUtils.isEmpty(url)){
	    Intent intent=null;
	   if(HuSaUtils.getInstance(mIHomeView.getContext()).IsUrl(url)){
		 intent=new Intent(mIHomeView.getContext(), RecommendWebActivity.class);
		 intent.putExtra("url", url);
	    }else{
		 HusaScheme sh=HusaSchemeUtil.parseScheme(url);
		 intent=new Intent(mIHomeView.getContext(), sh.getEntityClass());
		 intent.putExtra("id",sh.getId());
	    }
	    mIHomeView.getContext().startActivity(intent);
	}
    }

}
