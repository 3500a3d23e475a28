/*
 * Shows the user's saved addresses in a paged, swipe-refreshable list loaded from the server, and
 * lets the user add an address, edit one, or pick one to return to the caller. loadAddress posts
 * the page number. Its callback replaces or extends the adapter's JSON array and records the page
 * count and total size that onLoadMore, isLoadMore and onPushEnable read. Detail screens are
 * started with request code 102, and onActivityResult reloads page 1 on result 102 or forwards
 * result 103 to its own caller. When the launching intent's "Ifrom" extra is
 * "OrderInfoConfirmActivity", a row click returns the name, mobile and address directly with
 * result 103.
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
import com.dralaria.husa.utils.AddressType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 地址管理列表界面
 */

public class AddressListActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {
    private static final String TAG = "com.dralaria.husa.activity.me.AddressManagerListActivity";//log TAG
    @BindView(id = R.id.lv_address)
    private ListView addressLV;
    @BindView(click = true, id = R.id.tv_address_add)
    private TextView addressAddTV;
    @BindView(id = R.id.tv_address_nothing)
    private TextView nothingTV;
    @BindView(click = true, id = R.id.ll_title_right)
    private LinearLayout rightLL;
    private MyAdapter myAdapter;//address list的适配器
    private AlertDialog mProgressDialog;
    /**
     * 1-based page sent as "start". Refresh and a 102 result reset it to 1, onLoadMore increments
     * it, and a failed later page steps it back.
     */
    private int pageNumber = 1;
    /**
     * Taken from the reply's "pages" field. It starts at 1, so isLoadMore is false before any
     * reply arrives.
     */
    private int pageMaxNumber = 1;
    /**
     * Taken from the reply's "totalSize"; while it stays 0, onPushEnable returns true.
     */
    private int totalSize = 0;
    /**
     * The launching intent's "Ifrom" extra; the value "OrderInfoConfirmActivity" makes row clicks
     * return the address instead of opening it for editing.
     */
    private String iFrom;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_address_list);
    }

    @Override
    public void initData() {
        super.initData();
        loadAddress();
        iFrom = getIntent().getStringExtra("Ifrom");
    }


    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(addressLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW(){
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
        // Shown here for the first load; either loadAddress callback dismisses it.
        mProgressDialog.show();
        addressLV.setOnItemClickListener(this);
        initSwipe(this);
    }

    /**
     * 初始化加载进度对话框
     */
    private void initProgressDialog(){
        // Non-cancelable, so back cannot close it while a request is pending; the request
        // callbacks dismiss it instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("正在加载数据...");
        mProgressDialog = builder.create();
    }


    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()){
            case R.id.tv_address_add:
                goAddress();
                break;
            default:
                break;
        }
    }

    /**
     * 进入address详情界面
     */
    private void goAddress(){
        // Opens the detail screen in add mode; its result code is then handled by
        // onActivityResult.
        Intent intent = new Intent(this, AddressDetailActivity.class);
        intent.putExtra("isNew", true);
        startActivityForResult(intent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code, since every detail screen here is
        // started with request 102.
        switch (resultCode) {
            case 102:
                // A 102 result means addresses may have changed, so the list reloads from page 1
                // and is replaced.
                mProgressDialog.show();
                pageNumber = 1;
                loadAddress();
                break;
            case 103:
                // The picked address is passed unchanged to this screen's caller, and this screen
                // closes.
                setResult(103, data);
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 获取address列表数据
     */
    private void loadAddress(){
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        // Captured so onFailure knows which page this request asked for, even if pageNumber has
        // moved since.
        final int requestPage = pageNumber;
        // The request sends pageNumber as "start". A successful reply of page 1 replaces the
        // adapter's whole array with the returned list; a later page is appended.
        http.post("https://app.shop.example/app/address/mylist", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                // Both spinners stop before parsing, so they stop even when the code check or the
                // JSON parsing fails.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "=======" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // Only code "000000" counts as success; any other code leaves the list and the
                    // paging fields unchanged.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (!data.isNull("list")) {
                            JSONArray list = data.getJSONArray("list");
                            // Reads pageNumber at reply time, not requestPage. For example, after
                            // onLoadMore raised it to 2, the reply's rows go after page 1's rows.
                            if (pageNumber > 1) {
                                myAdapter.appendAddressData(list);
                            } else {
                                myAdapter.setAddressData(list);
                            }
                            totalSize = data.getInt("totalSize");
                            // For example, with pages 3, isLoadMore stays true while pageNumber is
                            // 1 or 2.
                            pageMaxNumber = data.getInt("pages");
                            if (myAdapter.getCount() > 0) {
                                nothingTV.setVisibility(View.GONE);
                            } else {
                                nothingTV.setVisibility(View.VISIBLE);
                            }
                        } else{
                            // A null list shows the empty text. Page 1 clears the adapter, while a
                            // later page keeps the rows already shown.
                            nothingTV.setVisibility(View.VISIBLE);
                            if (pageNumber == 1) {
                                myAdapter.setAddressData(new JSONArray());
                            }
                            myAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes onLoadMore's increment so the same page is requested next time:
                // pageNumber goes from 2 to 3, the request fails, and it returns to 2. The
                // rollback is skipped if a refresh has since reset pageNumber.
                if (requestPage > 1 && pageNumber == requestPage) {
                    pageNumber = requestPage - 1;
                }

                KJLoger.log(TAG, "=======" + strMsg);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                mProgressDialog.dismiss();
            }
        });
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are the adapter's JSONObjects; a missing "name", "mobile", "address" or "id" key
        // throws JSONException, and the click only logs it.
        JSONObject address = (JSONObject) parent.getItemAtPosition(position);
        try {
            // Reuses the intent that launched this screen, so its extras travel with the result or
            // to the detail screen.
            Intent intent = this.getIntent();
            if("OrderInfoConfirmActivity".equals(iFrom)){
                intent.putExtra("name", address.getString("name"));
                intent.putExtra("mobile", address.getString("mobile"));
                intent.putExtra("address", address.getString("address"));
                intent.removeExtra("Ifrom");
                setResult(103, intent);
                onBackPressed();
            }else{
                // Counts the row views the ListView currently holds, not the adapter's size; one
                // child or fewer sends isNew true.
                if (parent.getChildCount() <= 1) {
                    intent.putExtra("isNew", true);
                } else {
                    intent.putExtra("isNew", false);
                }
                intent.setClass(this, AddressDetailActivity.class);
                intent.putExtra("id", address.getString("id"));
                this.startActivityForResult(intent, 102);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRefresh() {
        // A pull refresh always restarts at page 1, and its reply replaces the adapter contents.
        pageNumber = 1;
        loadAddress();
    }

    @Override
    public void onLoadMore() {
        // Advances before the request; onFailure undoes this if that page fails.
        pageNumber++;
        loadAddress();
    }

    @Override
    public boolean onPushEnable() {
        // True when no list has arrived (totalSize 0) or pageNumber is past the last page; for
        // example, totalSize 5, pages 1 and pageNumber 1 give false.
        return totalSize==0||pageNumber>pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True while a next page exists: with pages 2 it is true at pageNumber 1 and false at 2.
        return pageNumber + 1 <= pageMaxNumber;
    }

    /**
     * 设置默认address
     *
     * @param addressId
     */
    private void settingDefaultAddress(String addressId) {
        // Sets the given id as the default on the server. On code "000000" the list reloads at the
        // current pageNumber, and that reload's callbacks dismiss the dialog shown below.
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", addressId);
        //编辑默认收货地址
        mProgressDialog.show();
        KJLoger.log(TAG, "=====" + params.getUrlParams());
        http.post("https://app.shop.example/app/address/def", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "==============" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    if ("000000".equals(jsonObject.getString("code"))) {
                        loadAddress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
     * 删除指定id的address
     *
     * @param addressId
     */
    private void deleteAddress(String addressId) {
        // Deletes the given id on the server. On code "000000" it calls loadAddress with the
        // current pageNumber, whose callbacks dismiss the dialog.
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", addressId);
        //删除address
        mProgressDialog.show();
        http.post("https://app.shop.example/app/address/delete", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "==============" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    if ("000000".equals(jsonObject.getString("code"))) {
                        loadAddress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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


    /**
     * listAdapter
     */
    private class MyAdapter extends BaseAdapter {
        /**
         * Rows in display order: setAddressData swaps in a new array, and appendAddressData adds
         * to the end of the current one.
         */
        private JSONArray addressList;

        public MyAdapter() {
            addressList = new JSONArray();
        }

        @Override
        public int getCount() {
            return addressList.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns null instead of throwing when i has no element, because JSONArray.get throws
            // JSONException in that case.
            Object object_item = null;
            try {
                object_item = addressList.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object_item;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // The ViewHolder caches child views on first inflation. Recycled rows reuse them, so
            // every shown property is set again below for each row.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(AddressListActivity.this, R.layout.item_address_select, null);
                holder.addressTV = (TextView) view.findViewById(R.id.tv_address_address);
                holder.phoneTV = (TextView) view.findViewById(R.id.tv_address_phone);
                holder.nameTV = (TextView) view.findViewById(R.id.tv_address_name);
                holder.addressDefTV = (TextView) view.findViewById(R.id.tv_address_def);
                holder.editIV = (ImageView) view.findViewById(R.id.iv_address_select_edit);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                JSONObject jsonObject = addressList.getJSONObject(i);
                holder.nameTV.setText(jsonObject.getString("name"));
                holder.phoneTV.setText(jsonObject.getString("mobile"));
                // Dashes in the stored address are shown as spaces, so "A-B-C" becomes "A B C".
                holder.addressTV.setText(jsonObject.getString("address").replace("-", " "));
                // "type" must name an AddressType constant exactly, because valueOf throws
                // IllegalArgumentException otherwise. A description equal to Normal's hides the
                // badge and uses the plain colour; anything else shows the default badge and red
                // text. Both branches set visibility and colours because rows are recycled.
                if(AddressType.valueOf(jsonObject.getString("type")).getDesc().equals(AddressType.Normal.getDesc())){
                    holder.addressDefTV.setVisibility(View.GONE);
                    holder.nameTV.setTextColor(ContextCompat.getColor(AddressListActivity.this, R.color.skin_changeskin_husa_text_color_three));
                    holder.phoneTV.setTextColor(ContextCompat.getColor(AddressListActivity.this, R.color.skin_changeskin_husa_text_color_three));
                }else{
                    holder.addressDefTV.setVisibility(View.VISIBLE);
                    holder.addressDefTV.setText("");
                    holder.addressDefTV.setBackground(ContextCompat.getDrawable(AddressListActivity.this, R.mipmap.ic_address_def));
                    holder.nameTV.setTextColor(ContextCompat.getColor(AddressListActivity.this, R.color.skin_changeskin_husa_home_red));
                    holder.phoneTV.setTextColor(ContextCompat.getColor(AddressListActivity.this, R.color.skin_changeskin_husa_home_red));
                }

                // The id is kept on the icon's tag, so a click reads the id of the row the icon
                // currently shows.
                holder.editIV.setTag(jsonObject.getString("id"));
                holder.editIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String addressId = (String) view.getTag();
                        Intent intent = getIntent();
                        intent.setClass(AddressListActivity.this, AddressDetailActivity.class);
                        intent.putExtra("id", addressId);
                        if ("OrderInfoConfirmActivity".equals(iFrom)) {
                            intent.putExtra("Ifrom", iFrom);
                        }
                        // Unlike onItemClick, this uses the adapter's row count: with a single
                        // address, isNew is true.
                        if (myAdapter.getCount() <= 1) {
                            intent.putExtra("isNew", true);
                        } else {
                            intent.putExtra("isNew", false);
                        }
                        startActivityForResult(intent, 102);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        public void setAddressData(JSONArray addressData) {
            // Keeps the given array itself, so later appends add to that same array.
            this.addressList = addressData;
            notifyDataSetChanged();
        }

        private void appendAddressData(JSONArray addressData) throws JSONException {
            for (int i = 0; i < addressData.length(); i++) {
                // Adds each returned row after the current ones, in server order.
                this.addressList.put(addressData.get(i));
            }
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView addressDefTV;//默认地址标记
            private TextView addressTV;//地址
            private TextView nameTV;//address name
            private TextView phoneTV;//address phone
            private ImageView editIV;//编辑
        }
    }
}
