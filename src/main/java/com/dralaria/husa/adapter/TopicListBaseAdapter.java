/*
 * Serves topic rows to a list, each row a JSON object holding "topicInfo" and, when known,
 * "memberInfo" with the user's "followStatus". setJsonArray fills the shared jsonArray, and
 * getView binds a recycled row from it. The follow button's click either shows the login popup or
 * calls requestTopicGz with the row's current status. requestTopicGz posts the opposite status; on
 * code "000000" it either rewrites that row's memberInfo and redraws, when no UpdataList was
 * given, or asks the UpdataList owner to reload. Other codes and failures show the network-error
 * toast.
 */
package com.dralaria.husa.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class TopicListBaseAdapter extends BaseAdapter {
    private String TAG = "com.dralaria.husa.adapter.TopicListBaseAdapter";
    private Context mContext;
    /**
     * Rows in display order; starts empty, so getCount is 0 until setJsonArray runs.
     */
    private JSONArray jsonArray = new JSONArray();
    /**
     * May be null; whether it is set decides, in requestTopicGz, how a successful follow change is
     * shown.
     */
    private UpdataList mUpdataList;
    private KJHttp mHttp = new KJHttp();
    private LoginPopWindow mLoginPopWindow;

    /**
     * Lets the owner reload the list after a follow change succeeds.
     */
    public interface UpdataList {
        void upData();
    }

    /**
     * Set only in the constructor, so a login after this adapter is built is not seen by it.
     */
    private boolean isLogin = false;

    public TopicListBaseAdapter(Context mContext, UpdataList updataList) {
        mUpdataList = updataList;
        this.mContext = mContext;
        isLogin = PreferenceHelper.readBoolean(mContext,
                "husa_config",
                "is_login", false);
        // The context must be an Activity, or this cast throws ClassCastException.
        mLoginPopWindow = new LoginPopWindow((Activity) mContext);
    }

    /** Without an owner to reload (TopicListFragment): a follow change is shown in its row. */
    public TopicListBaseAdapter(Context mContext) {
        this(mContext, null);
    }

    /**
     * pageSize works as a page number: 1 drops the old rows and any other value appends. Example:
     * page 1 with 10 items gives 10 rows, then page 2 with 10 more gives 20. A null array leaves
     * the rows as they are but still notifies the list.
     */
    public void setJsonArray(JSONArray topicListJsonArray, int pageSize) {
        try {
            if (topicListJsonArray != null) {
                if (pageSize == 1) {
                    jsonArray = new JSONArray();
                }
                for (int i = 0; i < topicListJsonArray.length(); i++) {
                    // Putting at index length() appends after the last row.
                    jsonArray.put(jsonArray.length(),
                            topicListJsonArray.getJSONObject(i));
                }
            }
            this.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when position is out of range or the entry is not an object.
        JSONObject jsobj = null;
        try {
            jsobj = jsonArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsobj;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder = null;
        // Inflate and look up the subviews only for a new row; a recycled row reuses the holder
        // kept in its tag.
        if (convertView == null) {
            viewholder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_topic_list, null);
            viewholder.iconIV = (ImageView) convertView
                    .findViewById(R.id.iv_item_topic_list_icon);
            viewholder.gzIV = (ImageView) convertView
                    .findViewById(R.id.ib_item_topic_list_gz);
            viewholder.titleTV = (TextView) convertView
                    .findViewById(R.id.tv_item_topic_list_title);
            viewholder.gzTV = (TextView) convertView
                    .findViewById(R.id.tv_item_topic_list_gz);
            viewholder.tzTV = (TextView) convertView
                    .findViewById(R.id.tv_item_topic_list_tz);
            viewholder.memoTV = (TextView) convertView
                    .findViewById(R.id.tv_item_topic_list_memo);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        try {
            // Final so the click listener can read this row's object and its current followStatus
            // at tap time.
            final JSONObject jsonObject = jsonArray.getJSONObject(position);
            JSONObject topicInfo = jsonObject.getJSONObject("topicInfo");
            HuSaUtils.getInstance(mContext).loadImage2View(viewholder.iconIV,
                    topicInfo.getString("icon"));
            viewholder.titleTV.setText(topicInfo.getString("name"));
            viewholder.gzTV.setText("关注："
                    + topicInfo.getString("followCount"));
            viewholder.tzTV.setText("帖子：" + topicInfo.getString("threadCount"));
            viewholder.memoTV.setText(topicInfo.getString("memo"));
            // Set on each bind, replacing the listener of a recycled view so a tap acts on the row
            // now shown.
            viewholder.gzIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isLogin) {
                            boolean isGz = false;
                            // Throws JSONException when memberInfo is absent; the catch below then
                            // only logs it.
                            String followStatus = jsonObject.getJSONObject(
                                    "memberInfo").getString("followStatus");
                            // isGz true means the topic is followed now, so requestTopicGz will
                            // ask to unfollow.
                            if (followStatus.equals("Followed")) {
                                isGz = true;
                            }
                            requestTopicGz(jsonObject, position, isGz);
                        } else {
                            mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0,
                                    0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // A row without memberInfo gets the same drawable as an unfollowed one; only
            // "Followed" selects bg_topic_list_gz_no.
            if (jsonObject.isNull("memberInfo")) {
                viewholder.gzIV.setBackground(ContextCompat.getDrawable(
                        mContext, R.mipmap.bg_topic_list_gz_yes));
            } else {
                String followStatus = jsonObject.getJSONObject("memberInfo")
                        .getString("followStatus");
                if (followStatus.equals("Followed")) {
                    viewholder.gzIV.setBackground(ContextCompat.getDrawable(
                            mContext, R.mipmap.bg_topic_list_gz_no));
                } else {
                    viewholder.gzIV.setBackground(ContextCompat.getDrawable(
                            mContext, R.mipmap.bg_topic_list_gz_yes));
                }
            }
        } catch (JSONException e) {
            // Clear the texts and icon so a recycled view does not keep the previous row's content
            // when this row's JSON is malformed.
            e.printStackTrace();
            viewholder.iconIV.setImageDrawable(null);
            viewholder.titleTV.setText("");
            viewholder.gzTV.setText("");
            viewholder.tzTV.setText("");
            viewholder.memoTV.setText("");
        }

        return convertView;
    }

    /**
     * 关注
     */
    private void requestTopicGz(JSONObject jsonObject, int position,
            boolean isGz) {
        // Sends the topic id, the app version and the status to switch to. Example: isGz true
        // sends followStatus "NoFollow", false sends "Followed".
        try {
            JSONObject topicInfo = jsonObject.getJSONObject("topicInfo");
            HuSaHttpParams params = new HuSaHttpParams(mContext);
            params.put("id", topicInfo.getString("id"));
            params.put("av", HuSaUtils.getInstance(mContext).getVersion());
            params.put("followStatus", isGz ? "NoFollow" : "Followed");
            mHttp.post("http://203.0.113.10/app/topic/follow", params, false,
                    new HttpCallBack() {
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            KJLoger.log(TAG, "=================" + t);
                            try {
                                JSONObject mJsonObject = new JSONObject(t);
                                String code = mJsonObject.getString("code");
                                // Without an owner the row is updated in place: jsonObject is the
                                // object held in jsonArray, so setting its followStatus and
                                // notifying redraws the button. memberInfo must exist here, or the
                                // JSONException path shows the toast.
                                if ("000000".equals(code) && mUpdataList == null) {
                                    jsonObject.getJSONObject("memberInfo").put("followStatus", isGz ? "NoFollow" : "Followed");
                                    notifyDataSetChanged();
                                } else if ("000000".equals(code)) {
                                    mUpdataList.upData();
                                } else {
                                    KJLoger.log(TAG, "=================");
                                    Toast.makeText(
                                            mContext,
                                            mContext.getString(R.string.str_net_erro),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // An unparsable reply or a missing "code" is reported the same way
                                // as a network error.
                                e.printStackTrace();
                                Toast.makeText(
                                        mContext,
                                        mContext.getString(R.string.str_net_erro),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            super.onFailure(errorNo, strMsg);
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.str_net_erro),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds one row's subviews, kept as the row view's tag.
     */
    private class ViewHolder {
        private ImageView iconIV;
        private ImageView gzIV;
        private TextView titleTV;
        private TextView gzTV;
        private TextView tzTV;
        private TextView memoTV;

    }
}
