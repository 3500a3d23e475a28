/*
 * Backs a read-only list of cards with a JSONArray, using the same row layout as the coupon list
 * but always hiding the claim button. When cardState is 1 and at least one card exists, one extra
 * footer row from an add-card layout follows the last card; for any other state the noLL layer in
 * each row is shown and there is no footer. Paging through setListData works like
 * CardCoreListAdapter: page 1 replaces the rows and later pages append.
 */
package com.dralaria.husa.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListAdapter extends BaseAdapter {

  private JSONArray cardJson = new JSONArray();
  private Context mContext;
  /**
   * 1 adds the footer and hides noLL; any other value shows noLL with no footer.
   */
  private int cardState = 1;
  /**
   * Set by setListData(result, pageNumber): 1 replaces the rows, a later page appends.
   */
  private int pageNumber = 1;

  public CardListAdapter(Context context, int cardState) {
    this.cardState = cardState;
    this.mContext = context;
  }

  @Override public int getCount() {
    int count = cardJson.length();
    // Adds the footer slot, for example 4 cards give 5 rows; an empty list gives 0 and no footer.
    if (cardState == 1 && count > 0) {
      count++;
    }
    return count;
  }

  @Override public Object getItem(int position) {
    Object obj = null;
    try {
      // For the footer position the index equals the array length, so get throws, the exception is
      // caught and null is returned.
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
    // The position equals the card count only for the footer row.
    if (cardState == 1 && position > 0 && cardJson.length() == position) {
      // The footer view is inflated each time and carries no tag.
      convertView = View.inflate(mContext, R.layout.fool_card_add, null);
    } else {
      ViewHolder viewHolder;
      // A recycled footer has no tag, so a card row inflates a new view instead of casting a null
      // holder.
      if (convertView == null || convertView.getTag() == null) {
        viewHolder = new ViewHolder();
        convertView = View.inflate(mContext, R.layout.item_card_core_list, null);
        viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_card_cord_content);
        viewHolder.moneyTV = (TextView) convertView.findViewById(R.id.tv_item_card_cord_money);
        viewHolder.dateTV = (TextView) convertView.findViewById(R.id.tv_item_card_cord_time);
        viewHolder.getIV = (ImageView) convertView.findViewById(R.id.iv_card_core_get);
        viewHolder.iconIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_card_core_icon);
        viewHolder.noLL = (LinearLayout) convertView.findViewById(R.id.ll_card_core_list_no);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      try {
        JSONObject item = cardJson.getJSONObject(position);
        viewHolder.contentTV.setText(item.getString("title"));
        viewHolder.moneyTV.setText(item.getString("enterpriseName"));
        viewHolder.dateTV.setText(String.format("有效期：%s 至 %s", item.getString("startDate"), item.getString("endDate")));
        String picUrl = item.getString("icon");
        if (picUrl != null && !"null".equals(picUrl)) {
          HuSaUtils.getInstance(mContext).useFrescoLoadImage2View(viewHolder.iconIV, picUrl);
        } else {
          viewHolder.iconIV.setController(null);
          viewHolder.iconIV.setBackground(ContextCompat.getDrawable(mContext, R.mipmap.ic_card_cord_def));
        }
        // Sets noLL on every bind, because recycled rows may come from either visibility.
        switch (cardState) {
          case 1:
            viewHolder.noLL.setVisibility(View.GONE);
            break;
          default:
            viewHolder.noLL.setVisibility(View.VISIBLE);
            break;
        }
        switch (position % 3) {
          case 0:
            viewHolder.contentTV.setTextColor(ContextCompat.getColor(mContext,
                R.color.skin_changeskin_husa_home_card_core_orange));
            break;
          case 1:
            viewHolder.contentTV.setTextColor(
                ContextCompat.getColor(mContext, R.color.skin_changeskin_husa_home_card_core_blue));
            break;
          case 2:
            viewHolder.contentTV.setTextColor(ContextCompat.getColor(mContext,
                R.color.skin_changeskin_husa_home_card_core_green));
            break;
          case 3:
            viewHolder.contentTV.setTextColor(ContextCompat.getColor(mContext, R.color.skin_changeskin_husa_home_red));
            break;
        }
        // This list never offers claiming, so the button is hidden on every row.
        viewHolder.getIV.setVisibility(View.GONE);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return convertView;
  }

  private class ViewHolder {
    private TextView contentTV;
    private TextView moneyTV;
    private TextView dateTV;
    private LinearLayout noLL;
    private ImageView getIV;
    private SimpleDraweeView iconIV;
  }

  public void setListData(JSONArray result) {
    try {
      if (result != null) {
        // Page 1 replaces the rows; a null result keeps them but still notifies the list.
        if (pageNumber == 1) {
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
    // Stored first so setListData knows whether to replace or append.
    this.pageNumber = pageNumber;
    setListData(result);
  }
}
