/*
 * Shows the user's saved addresses as a paged, pull-to-refresh list held in a JSON array, and lets
 * the user add, edit, delete or mark one as the default. loadAddress posts the current pageNumber,
 * then either replaces or appends the returned rows in MyAdapter and toggles the empty-state text.
 * Item clicks and the add and edit buttons open AddressDetailActivity for result with request code
 * 101. Delete and set-default post the address id and, on a matching response code, reset to page
 * 1 and reload, so loadAddress's callbacks dismiss the progress dialog they showed.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.AddressType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class AddressManagerListActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {
    @BindView(id = R.id.tv_address_add, click = true)
    private TextView addressAddTV;

    @BindView(id = R.id.lv_address)
    private ListView addressLV;

    /**
     * Non-cancelable dialog created in initProgressDialog; every network path in this class shows
     * or dismisses it, so it must exist before any response arrives.
     */
    private AlertDialog mProgressDialog;

    private MyAdapter myAdapter;
    /**
     * 1-based page to request next: reset to 1 on refresh and after every edit, delete or default
     * change, and incremented by onLoadMore.
     */
    private int pageNumber = 1;
    /**
     * Page count from data.pages; starting at 1 keeps isLoadMore false until a response reports
     * more pages.
     */
    private int pageMaxNumber = 1;

    @BindView(id = R.id.tv_address_nothing)
    private TextView nothingTV;

    /**
     * Set from data.totalSize on each successful load; zero makes onPushEnable return true.
     */
    private int totalSize = 0;
    private final static String TAG = "com.dralaria.husa.activity.me.AddressManagerListActivity";

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_address_list);
    }

    @Override
    public void initData() {
        super.initData();

        loadAddress();
    }

    @Override
    public void showLoadingPW() {
        // The loading popup is anchored to the list so it is centered over the content.
        mLoadingPW.showAtLocation(addressLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        titleTV.setText("我的地址");
        rightTV.setVisibility(View.GONE);

        myAdapter = new MyAdapter();

        addressLV.setOnItemClickListener(this);
        addressLV.setAdapter(myAdapter);


        initProgressDialog();
        // Covers the first load; loadAddress's success and failure callbacks dismiss it.
        mProgressDialog.show();
        // Passes this activity as the refresh listener, so onRefresh, onLoadMore, onPushEnable and
        // isLoadMore below are its callbacks.
        initSwipe(this);
    }

    private void initProgressDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user cannot dismiss it while a request is pending; only the
        // callbacks close it.
        builder.setCancelable(false);
        builder.setMessage("正在加载数据...");
        mProgressDialog = builder.create();

    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);

        switch (v.getId()) {
            case R.id.tv_address_add:
                goAddress();
                break;

            default:
                break;
        }
    }

    private void goAddress() {
        Intent intent = new Intent(this, AddressDetailActivity.class);
        // isNew marks creation; the edit paths pass an "id" extra instead.
        intent.putExtra("isNew", true);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads page 1 whatever the request or result code, so cancelling the detail screen also
        // refreshes the list.
        mProgressDialog.show();
        pageNumber = 1;
        loadAddress();
    }

    private void loadAddress() {
        HuSaHttpParams params = new HuSaHttpParams(this);

        params.put("start", pageNumber);
        // Captures the page this request was sent for, so onFailure can tell whether pageNumber
        // changed while the request was in flight.
        final int requestPage = pageNumber;

        http.post("https://app.shop.example/app/address/mylist", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                mProgressDialog.dismiss();

                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);

                KJLoger.log(TAG, "=======" + jsonObject);

                JSONObject data = jsonObject.getJSONObject("data");
                totalSize = data.getInt("totalSize");
                pageMaxNumber = data.getInt("pages");

                // When list is null, the empty text is shown and the rows are cleared only on page
                // 1; a later page with no list keeps the rows already shown.
                if (!data.isNull("list")) {
                    JSONArray list = data.getJSONArray("list");
                    // Page 1 replaces the rows; later pages append. Example: after onLoadMore sets
                    // pageNumber to 2, page 2's rows are added after page 1's.
                    if (pageNumber > 1) {
                        myAdapter.appendAddressData(list);
                    } else {
                        myAdapter.setAddressData(list);
                    }

                    // The empty text follows the adapter's total row count, not only the rows from
                    // this page.
                    if (myAdapter.getCount() > 0) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }

                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                    if (pageNumber == 1) {
                        myAdapter.setAddressData(new JSONArray());
                    }
                    myAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes onLoadMore's increment only for a later page that is still current.
                // Example: page 3 fails, pageNumber returns to 2, and the next load-more asks for
                // page 3 again. A refresh that reset pageNumber to 1 is left alone.
                if (requestPage > 1 && pageNumber == requestPage) {
                    pageNumber = requestPage - 1;
                }
                mProgressDialog.dismiss();
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header views, so the position maps straight to the adapter's JSONObject.
        JSONObject itemAtPosition = (JSONObject) parent.getItemAtPosition(position);
        try {
            String addressId = itemAtPosition.getString("id");

            Intent intent = new Intent(this, AddressDetailActivity.class);
            intent.putExtra("id", addressId);
            startActivityForResult(intent, 101);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadAddress();
    }

    @Override
    public void onLoadMore() {
        this.pageNumber++;
        loadAddress();
    }

    /**
     * True when there are no addresses or pageNumber has passed the last page. Example: totalSize
     * 12 and pages 2 give false on page 2 and true on page 3.
     */
    @Override
    public boolean onPushEnable() {
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {

        // Example: with pages = 2, page 1 gives 2 <= 2 (true) and page 2 gives 3 <= 2 (false).
        return pageNumber + 1 <= pageMaxNumber;
    }

    /**
     * Holds the rows as one JSONArray. setAddressData swaps in the given array itself, and
     * appendAddressData copies elements into the current one.
     */
    private class MyAdapter extends BaseAdapter {

        private JSONArray addressList = new JSONArray();

        @Override
        public int getCount() {
            return addressList.length();
        }

        @Override
        public Object getItem(int position) {

            // Returns null when the position is out of range, because the JSONException is caught
            // here.
            Object obj = null;
            try {
                obj = addressList.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {

            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A new row is inflated only when no recycled view is given; its child views are
            // cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AddressManagerListActivity.this, R.layout.item_address, null);
                holder.addressTV = (TextView) convertView.findViewById(R.id.tv_address_address);
                holder.deleteLL = (LinearLayout) convertView.findViewById(R.id.ll_address_del);
                holder.editLL = (LinearLayout) convertView.findViewById(R.id.ll_address_edit);
                holder.phoneTV = (TextView) convertView.findViewById(R.id.tv_address_phone);
                holder.nameTV = (TextView) convertView.findViewById(R.id.tv_address_name);
                holder.defCheckIV = (ImageView) convertView.findViewById(R.id.iv_address_def_check);
                holder.defCheckLL = (LinearLayout) convertView.findViewById(R.id.ll_address_def_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject address = addressList.getJSONObject(position);
                holder.nameTV.setText(address.getString("name"));
                holder.phoneTV.setText(address.getString("mobile"));
                // Hyphens become spaces, so "A-B-C" is shown as "A B C".
                holder.addressTV.setText(address.getString("address").replace("-", " "));


                // valueOf needs the type string to match an AddressType constant name exactly. A
                // Normal address shows the unchecked icon; any other type shows the checked one.
                if (AddressType.valueOf(address.getString("type")).getDesc().equals(AddressType.Normal.getDesc())) {
                    holder.defCheckIV.setBackground(ContextCompat.getDrawable(AddressManagerListActivity.this, R.mipmap.ic_address_def_no_check));
                } else {
                    holder.defCheckIV.setBackground(ContextCompat.getDrawable(AddressManagerListActivity.this, R.mipmap.ic_address_def_check));
                }


                // Captured by the row's listeners, which are set again on every getView so a
                // recycled row never acts on an earlier address.
                final String addressId = address.getString("id");

                holder.editLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddressManagerListActivity.this, AddressDetailActivity.class);
                        intent.putExtra("id", addressId);
                        startActivityForResult(intent, 101);
                    }
                });

                holder.deleteLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete request is sent only from the dialog's submit callback;
                        // cancelling does nothing.
                        showDelDialog("您确定要删除吗？", new OnDelDialogCallback() {
                            @Override
                            public void cancl() {

                            }

                            @Override
                            public void submit() {
                                deleteAddress(addressId);
                            }
                        });
                    }
                });

                // Only a normal (non-default) address can be made the default
                if (!AddressType.valueOf(address.getString("type")).getDesc().equals(AddressType.Normal.getDesc())) {
                    // A recycled row may still hold an earlier set-default listener, and clearing
                    // clickable stops it from firing on the default address.
                    holder.defCheckLL.setClickable(false);
                } else {
                    holder.defCheckLL.setClickable(true);
                    holder.defCheckLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settingDefaultAddress(addressId);
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * The given array becomes the adapter's storage, so a later append also adds to it.
         */
        public void setAddressData(JSONArray list) {
            this.addressList = list;
            this.notifyDataSetChanged();
        }

        /**
         * A JSONException from list.get propagates to onSuccesHusa, which declares it.
         */
        private void appendAddressData(JSONArray list) throws JSONException {
            for (int i = 0; i < list.length(); i++) {
                this.addressList.put(list.get(i));
            }
            this.notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView nameTV;
            private TextView addressTV;
            private TextView phoneTV;
            private LinearLayout editLL;
            private LinearLayout deleteLL;
            private ImageView defCheckIV;
            private LinearLayout defCheckLL;
        }
    }

    /**
     * Uses a plain HttpCallBack and parses the raw response itself. On a matching code it reloads
     * page 1, and loadAddress then closes the dialog; any other outcome closes it here.
     */
    private void settingDefaultAddress(String id) {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", id);
        mProgressDialog.show();

        KJLoger.log(TAG, "=====" + params.getUrlParams());
        http.post("http://app.shop.example/app/address/def", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "==============" + t);

                try {
                    JSONObject object = new JSONObject(t);
                    // Only this exact code string triggers the reload; any other code just closes
                    // the dialog.
                    if ("000000".equals(object.getString("code"))) {
                        pageNumber = 1;
                        loadAddress();
                    } else {
                        mProgressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "==============" + strMsg);
            }
        });

    }

    /**
     * Called only after the user confirms in the delete dialog, and follows the same dialog and
     * reload pattern as settingDefaultAddress.
     */
    private void deleteAddress(String id) {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", id);
        mProgressDialog.show();

        http.post("http://app.shop.example/app/address/delete", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);

                KJLoger.log(TAG, "==============" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    if ("000000".equals(jsonObject.getString("code"))) {
                        pageNumber = 1;
                        loadAddress();
                    } else {
                        mProgressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "==============" + strMsg);

                mProgressDialog.dismiss();

            }
        });
    }
}
