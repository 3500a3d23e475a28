/*
 * Backs a list of coupon cards with a JSONArray, showing title, enterprise name, validity dates,
 * icon and a claim button per row. Rows arrive through setListData, which replaces them on page 1
 * and appends on later pages. An enabled claim button posts the card id through getCard; on
 * success the adapter does not change the row itself but calls OnChangeItem so the owner can
 * reload the data.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardCoreListAdapter extends BaseAdapter {

  private static final String TAG = CardCoreListAdapter.class.getName();

  private Context mContext;
  private JSONArray cardJson = new JSONArray();
  /**
   * Set by setListData(result, pageNumber): 1 replaces the rows, a later page appends.
   */
  private int pageNumber = 1;
  /**
   * Called after a successful claim; the owner is expected to refresh the list.
   */
  private OnChangeItem mOnChangeItem;

  public CardCoreListAdapter(Context context, OnChangeItem mOnChangeItem) {
    this.mContext = context;
    this.mOnChangeItem = mOnChangeItem;
  }

  @Override public int getCount() {
    int count = cardJson.length();
    return count;
  }

  @Override public Object getItem(int position) {
    Object obj = null;
    try {
      obj = cardJson.get(position);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj;
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new ViewHolder();
      convertView = View.inflate(mContext, R.layout.item_card_core_list, null);
      viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_card_cord_content);
      viewHolder.moneyTV = (TextView) convertView.findViewById(R.id.tv_item_card_cord_money);
      viewHolder.dateTV = (TextView) convertView.findViewById(R.id.tv_item_card_cord_time);
      viewHolder.getIV = (ImageView) convertView.findViewById(R.id.iv_card_core_get);
      viewHolder.iconIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_card_core_icon);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    try {
      JSONObject item = cardJson.getJSONObject(position);
      viewHolder.contentTV.setText(item.getString("title"));
      viewHolder.moneyTV.setText(item.getString("enterpriseName"));
      viewHolder.dateTV.setText(String.format("有效期：%s 至 %s", item.getString("startDate"), item.getString("endDate")));
      // Reset to visible first, because a recycled view may have been hidden for a fully claimed
      // card.
      viewHolder.getIV.setVisibility(View.VISIBLE);
      String picUrl = item.getString("icon");
      // org.json's getString turns a JSON null into the text "null", so that string is treated as
      // having no icon.
      if (picUrl != null && !"null".equals(picUrl)) {
        HuSaUtils.getInstance(mContext).useFrescoLoadImage2View(viewHolder.iconIV, picUrl);
      } else {
        // Clearing the controller stops a recycled view from showing the previous row's image
        // before the default background is set.
        viewHolder.iconIV.setController(null);
        viewHolder.iconIV.setBackground(ContextCompat.getDrawable(mContext, R.mipmap.ic_card_cord_def));
      }
      // Title colour cycles by position: 0 orange, 1 blue, 2 green, then again, so position 4
      // gives 4 % 3 = 1 and is blue.
      switch (position % 3) {
        case 0:
          viewHolder.contentTV.setTextColor(ContextCompat.getColor(mContext,
              R.color.skin_changeskin_husa_home_card_core_orange));
          break;
        case 1:
          viewHolder.contentTV.setTextColor(ContextCompat.getColor(mContext,
              R.color.skin_changeskin_husa_home_card_core_blue));
          break;
        case 2:
          viewHolder.contentTV.setTextColor(ContextCompat.getColor(mContext,
              R.color.skin_changeskin_husa_home_card_core_green));
          break;
        case 3:
          viewHolder.contentTV.setTextColor(ContextCompat.getColor(mContext, R.color.skin_changeskin_husa_home_red));
          break;
      }
      boolean isGeted = item.getBoolean("lingQu");
      // Cleared first so a recycled button does not keep another row's click handler.
      viewHolder.getIV.setOnClickListener(null);
      // Three cases: already claimed shows the claimed image, Auto shows the auto image, and
      // anything else shows the claim image with a click handler only while stock remains.
      if (isGeted) {
        viewHolder.getIV.setBackground(ContextCompat.getDrawable(mContext, R.mipmap.ic_card_core_yilingqu));
      } else {
        int lingQuCount = item.getInt("lingQuCount");
        String receiveType = item.getString("receiveType");
        if ("Auto".equals(receiveType)) {
          viewHolder.getIV.setBackground(ContextCompat.getDrawable(mContext, R.mipmap.ic_card_core_auto));
        } else {
          viewHolder.getIV.setBackground(ContextCompat.getDrawable(mContext, R.mipmap.ic_card_core_lingqu));
          int count = item.getInt("count");
          // All copies are taken, for example count 5 and lingQuCount 5, so the button is hidden.
          if (lingQuCount == count) {
            viewHolder.getIV.setVisibility(View.GONE);
          } else {
            // Copied into a final local so the click handler keeps this row's id after the holder
            // is reused.
            final String cardID = item.getString("id");
            viewHolder.getIV.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                getCard(position, cardID);
              }
            });
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return convertView;
  }

  private void getCard(int position, String id) {
    HuSaHttp http = HuSaHttp.getInstance();
    HuSaHttpParams params = new HuSaHttpParams(mContext);
    params.put("id", id);
    http.post("http://app.sample.example/app/coupon/lingqu", params, false, new HusaHttpCallBack(mContext) {
      @Override public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
        // Only the callback runs here; the row updates once the owner reloads and calls
        // setListData.
        mOnChangeItem.onChangeItem();
      }

      @Override public void onFailure(int errorNo, String strMsg) {
        super.onFailure(errorNo, strMsg);
        // Shows the failure message from the callback to the user.
        Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
      }
    });
  }

  private class ViewHolder {
    private TextView contentTV;
    private TextView moneyTV;
    private TextView dateTV;
    private ImageView getIV;
    private SimpleDraweeView iconIV;
  }

  /**
   * A null result keeps the current rows but still notifies the list. Otherwise the new items
   * replace the old ones on page 1 and are appended on later pages.
   */
  public void setListData(JSONArray result) {
    try {
      if (result != null) {
        if (pageNumber == 1) {
          // Page 1 starts a new array, so rows from earlier loads are dropped.
          cardJson = new JSONArray();
        }
        for (int i = 0; i < result.length(); i++) {
          cardJson.put(cardJson.length(), result.getJSONObject(i));
        }
      }
      notifyDataSetChanged();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setListData(JSONArray result, int pageNumber) {
    // Stored before setListData runs, since that method reads it to choose between replacing and
    // appending.
    this.pageNumber = pageNumber;
    setListData(result);
  }

  public interface OnChangeItem {
    void onChangeItem();
  }
}
