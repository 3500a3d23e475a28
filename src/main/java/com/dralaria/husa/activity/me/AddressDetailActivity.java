/*
 * Creates or edits one delivery address. When started with an "id" extra it fetches that address
 * from the server and fills the form; otherwise the form starts empty. A two-wheel dialog backed
 * by the local SQLite table "husa_address" picks city and district, the contacts picker fills name
 * and phone, and a toggle marks the address as default. Saving checks the fields, posts them as
 * JSON and closes with result 103 or 102; deleting posts the id and closes with 102. initWidget
 * must run first, because it builds the dialogs, opens the database and loads the wheels that the
 * click handlers use.
 */
package com.dralaria.husa.activity.me;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.bean.AddressBean;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.AddressType;
import com.dralaria.husa.utils.DBManager;
import com.dralaria.husa.utils.HuSaUtils;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AddressWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * Listens to wheel changes so that turning the city wheel reloads the district wheel for the
 * chosen city.
 */
public class AddressDetailActivity extends BaseActivity implements OnWheelChangedListener {

    /**
     * Shared by the detail load, save and delete requests; each request's callbacks dismiss it
     * again.
     */
    private AlertDialog mProgressDialog;
    /**
     * Region picker dialog, built once in initAddressAD and reused on every tap of the region
     * text.
     */
    private AlertDialog addressAD;
    private WheelView cityWV;
    private WheelView districtWV;

    /**
     * Holds the rows shown on the city wheel, in wheel order, so the wheel's current item index
     * selects the matching bean.
     */
    private ArrayList<AddressBean> cityList;
    /**
     * Replaced by a new list on each loadDistrict call, so it always matches what the district
     * wheel currently shows.
     */
    private ArrayList<AddressBean> districtList;
    /**
     * Obtained from DBManager in initWidget; it must be set before initAddressAD runs, because the
     * wheel loaders query it at once.
     */
    private SQLiteDatabase database;
    @BindView(id = R.id.tv_title_usercore_right, click = true)
    private TextView rightTV;
    @BindView(id = R.id.et_address_detail_address_xx)
    private EditText addressET;
    @BindView(id = R.id.tv_address_detail, click = true)
    private TextView addressTV;
    @BindView(id = R.id.iv_address_detail_def_check, click = true)
    private ImageButton defCheckIV;
    @BindView(id = R.id.btn_address_save, click = true)
    private Button saveBTN;
    @BindView(id = R.id.et_address_detail_phone)
    private EditText phoneET;
    @BindView(id = R.id.et_address_detail_name)
    private EditText nameET;
    @BindView(id = R.id.tv_title_usercore_back, click = true)
    private ImageView backIV;
    @BindView(id = R.id.iv_address_detail_contacts, click = true)
    private ImageView contactsIV;
    @BindView(id = R.id.tv_title_usercore_name)
    private TextView titleTV;

    /**
     * Stays empty for a new address; save sends it unchanged as the "id" field, and delete and
     * detail requests send it as their "id" parameter.
     */
    private String addressId = "";
    private String TAG = AddressDetailActivity.class.getName();
    /**
     * Set by the default toggle or by the loaded address; save turns it into type "Default" or
     * "Normal".
     */
    private boolean isDef = false;

    @Override
    public void showLoadingPW() {
        // Centers the shared loading popup in the window that holds the name field.
        this.mLoadingPW.showAtLocation(nameET, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        this.mLoadingPW.dismiss();
    }

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_address_detail);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The progress dialog has to exist before the branch below can show it.
        initProgressDialog();

        Intent intent = getIntent();
        addressId = intent.getStringExtra("id");
        // getStringExtra returns null when no id was passed; the else branch turns that into an
        // empty string so later code always gets a string.
        if (!TextUtils.isEmpty(addressId)) {
            mProgressDialog.show();
            loadAddress();
        } else {
            addressId = "";
        }

        titleTV.setText("编辑地址");

        // The database is opened before the picker is built, because initAddressAD loads city and
        // district rows from it right away.
        DBManager dbManager = DBManager.getInstence(this);
        dbManager.openDatabase();
        database = dbManager.getDatabase();
        initAddressAD();

        // Only an existing address shows the delete action in the title bar; "isNew" hides it.
        boolean isNew = intent.getBooleanExtra("isNew", false);
        if (isNew) {
            rightTV.setVisibility(View.GONE);
        } else {
            rightTV.setVisibility(View.VISIBLE);
            rightTV.setText("删除");
            rightTV.setTextColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_text_color_four));
        }
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.iv_address_detail_contacts:
                // Without READ_CONTACTS this click only asks for the permission. The contact
                // picker opens only when the permission is already granted. Request code 1 matches
                // case 1 in onActivityResult.
                int permission = ActivityCompat.checkSelfPermission(AddressDetailActivity.this,
                        Manifest.permission.READ_CONTACTS);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // 没有读取联系人的权限，去申请，系统会弹出权限许可对话框
                    ActivityCompat.requestPermissions(AddressDetailActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 1);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.tv_address_detail:
                addressAD.show();
                break;
            case R.id.iv_address_detail_def_check:
                settingDefAddress();
                break;
            case R.id.btn_address_save:
                save();
                break;
            case R.id.tv_title_usercore_back:
                onBackPressed();
                break;
            case R.id.tv_title_usercore_right:
                // Only the confirm button of the dialog starts the delete request; cancel does
                // nothing.
                showDelDialog("您确定要删除吗？", new OnDelDialogCallback() {
                    @Override
                    public void submit() {
                        deleteAddress();
                    }

                    @Override
                    public void cancl() {
                    }
                });
                break;
        }
    }

    private void deleteAddress() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", addressId);
        mProgressDialog.show();
        // On success the screen closes with result 102, the same code a normal save uses. On
        // failure the dialog closes and the server message is shown as a toast.
        http.post("http://app.shop.example/app/address/delete", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "==============" + jsonObject);
                setResult(102);
                onBackPressed();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "==============" + strMsg);
                mProgressDialog.dismiss();
                showToast(strMsg);
            }
        });



    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // The picked contact's URI points to a single Contacts row, so moving to the
                    // first row positions the cursor for getContactPhone.
                    Cursor cursor = managedQuery(uri, null, null, null, null);
                    cursor.moveToFirst();
                    String num = getContactPhone(cursor);
                    if (!TextUtils.isEmpty(num)) {
                        // getContactPhone returns "number&&name". The limit of -1 keeps a trailing
                        // empty part, so "138 0013 8000&&Home" splits into two parts, and the
                        // first becomes "13800138000" after formatting.
                        String[] num_name = num.split("&&", -1);
                        if (num_name != null && num_name.length > 0) {
                            String phone = fromatPhone(num_name[0]);
                            nameET.setText(num_name[1]);
                            phoneET.setText(phone);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /*
    * 去除无关字符
    * */
    private String fromatPhone(String phone) {
        // Spaces go first, then every "+86" and every "-". For example "+86 138-0013-8000" becomes
        // "+86138-0013-8000", then "138-0013-8000", then "13800138000". "+86" is removed anywhere
        // in the string, not only at the start.
        String s = phone.replace(" ", "");
        if (s.contains("+86")) {
            s = s.replace("+86", "");
        }
        if (s.contains("-")) {
            s = s.replace("-", "");
        }
        return s;
    }

    /*
    * 查询联系人联系方式
    * */
    private String getContactPhone(Cursor cursor) {
        // HAS_PHONE_NUMBER is read from the picked Contacts row. When it is zero, no phone query
        // runs and the result stays an empty string, which the caller ignores.
        int phoneColumn = cursor.getColumnIndex(ContactsContract.
                CommonDataKinds.Phone.HAS_PHONE_NUMBER);
        int phoneNum = cursor.getInt(phoneColumn);
        String result = "";
        if (phoneNum > 0) {
            // 获得联系人的ID号
            int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            String contactId = cursor.getString(idColumn);
            // 获得联系人电话的cursor
            Cursor phone = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{contactId},
                    null);
            if (phone.moveToFirst()) {
                // Each phone row of the contact overwrites the result, so when a contact has
                // several numbers the last row returned wins.
                for (; !phone.isAfterLast(); phone.moveToNext()) {
                    int index = phone.getColumnIndex(ContactsContract.
                            CommonDataKinds.Phone.NUMBER);
                    int phoneNameIndex = phone.getColumnIndex(ContactsContract.
                            CommonDataKinds.Phone.DISPLAY_NAME);
                    int typeindex = phone.getColumnIndex(ContactsContract.
                            CommonDataKinds.Phone.TYPE);
                    phone.getInt(typeindex);
                    String phoneNumber = phone.getString(index);
                    String phoneName = phone.getString(phoneNameIndex);
                    result = phoneNumber + "&&" + phoneName;
                }
            }
            // The per-contact phone cursor is closed here. The contact cursor passed in is left to
            // managedQuery.
            if (!phone.isClosed()) {
                phone.close();
            }
        }
        return result;
    }

    private void settingDefAddress() {
        // Flips the flag and the checkbox image together, so what is shown always matches what
        // save will send.
        if (isDef) {
            isDef = false;
            defCheckIV.setBackground(ContextCompat.getDrawable(this,R.mipmap.ic_address_def_no_check));
        } else {
            isDef = true;
            defCheckIV.setBackground(ContextCompat.getDrawable(this,R.mipmap.ic_address_def_check));
        }
    }

    /*
	 * 初始化地址选择对话框
	 */
    private void initAddressAD() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.ad_address_select, null);
        cityWV = (WheelView) view.findViewById(R.id.wv_address_city);
        districtWV = (WheelView) view.findViewById(R.id.wv_address_district);
        TextView canclTV = (TextView) view.findViewById(R.id.tv_goods_address_cancl);
        TextView submitTV = (TextView) view.findViewById(R.id.tv_goods_address_submit);

        canclTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addressAD.dismiss();
            }
        });
        submitTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The wheel indices select from cityList and districtList, which are kept in the
                // same order as the wheel adapters.
                int cityIndex = cityWV.getCurrentItem();
                int districtIndex = districtWV.getCurrentItem();

                String city = cityList.get(cityIndex).getAddress();
                String district = districtList.get(districtIndex).getAddress();

                // City and district are joined with no separator. save later puts a "-" between
                // this text and the detail address.
                addressTV.setText(city + district);

                addressAD.dismiss();
            }
        });

        // The city list must load before any city change can reach updataiDistrict. The districts
        // start from parent code "10" and are reloaded from the selected city's code once the city
        // wheel moves.
        loadCityData();
        loadDistrict("10");

        cityWV.setVisibleItems(7);
        districtWV.setVisibleItems(7);
        // Only the city wheel is listened to; moving the district wheel just changes which
        // district submit reads.
        cityWV.addChangingListener(this);

        builder.setView(view);
        addressAD = builder.create();
    }

    /*
     * 初始化进度对话框
     */
    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user cannot dismiss it while a request runs; only the request
        // callbacks close it.
        builder.setCancelable(false);
        builder.setMessage("正在加载数据...");
        mProgressDialog = builder.create();
    }

    /*
     * 加载地区
     */
    private void loadDistrict(String index) {
        // Selects the child rows of the given parent code. An unknown code gives an empty list and
        // an empty wheel.
        Cursor cursor = database.query("husa_address", null, "parent_code=?", new String[]{index}, null,
                null, null);
        districtList = new ArrayList<AddressBean>();
        while (cursor.moveToNext()) {
            String code = cursor.getString(cursor.getColumnIndex("code"));
            String parentCode = cursor.getString(cursor.getColumnIndex("parent_code"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            districtList.add(new AddressBean(code, parentCode, address));
        }
        cursor.close();

        districtWV.setViewAdapter(new AddressWheelAdapter(this, districtList));
        // Resetting to item 0 keeps the district index inside the new list, which may be shorter
        // than the last one.
        districtWV.setCurrentItem(0);
    }

    /*
    * 加载省会
    * */
    private void loadCityData() {
        Cursor cursor = database
                .query("husa_address", null, "parent_code=?", new String[]{"0"}, null, null, null);
        cityList = new ArrayList<AddressBean>();
        while (cursor.moveToNext()) {
            String code = cursor.getString(cursor.getColumnIndex("code"));
            String parentCode = cursor.getString(cursor.getColumnIndex("parent_code"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            cityList.add(new AddressBean(code, parentCode, address));
        }
        cursor.close();

        cityWV.setViewAdapter(new AddressWheelAdapter(this, cityList));
        cityWV.setCurrentItem(0);
    }

    /*
     * 提交
     */
    private void save() {
        final String name = nameET.getText().toString();
        final String phone = phoneET.getText().toString();
        String address = addressTV.getText().toString();
        String addressxx = addressET.getText().toString();

        // The checks run in form order. The first failing one shows a toast and returns before any
        // request is sent.
        if (TextUtils.isEmpty(name)) {
            showToast("请填写收货人姓名");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            showToast("请填写收货人手机号");
            return;
        }
        if (!HuSaUtils.getInstance(this).isMobile(phone)) {
            showToast("请填写正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(address)) {
            showToast("请选择地区");
            return;
        }
        if (TextUtils.isEmpty(addressxx)) {
            showToast("请填写详细地址");
            return;
        }
        mProgressDialog.show();
        HuSaHttpParams params = new HuSaHttpParams(this);
        // uid and token come from the "husa_config" preferences and fall back to empty strings
        // when absent.
        String uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
        String token = PreferenceHelper.readString(this, "husa_config", "login_token", "");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
            jsonObject.put("mobile", phone);
            jsonObject.put("id", addressId);
            // The district is sent only as text inside "address"; districtId is always 0 here.
            jsonObject.put("districtId", 0);
            // Region and detail are joined with "-". loadAddress splits on the first "-", so
            // region "AB" and detail "No.5-2" give "AB-No.5-2", which splits back into "AB" and
            // "No.5-2".
            jsonObject.put("address", address + "-" + addressxx);
            jsonObject.put("type", isDef ? "Default" : "Normal");
            jsonObject.put("av", HuSaUtils.getInstance(this).getVersion());
            params.putJsonParams(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The address returned to the caller leaves out the "-" that is stored on the server.
        final String mAddress = address + addressxx;
        http.jsonPost("http://app.shop.example/app/address/add", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "===========" + t);
                try {
                    JSONObject object = new JSONObject(t);
                    // Only code "000000" counts as success. Any other code just closes the
                    // progress dialog and leaves the form open without a message.
                    if ("000000".equals(object.getString("code"))) {
                        Intent intent = getIntent();
                        intent.putExtra("name", name);
                        intent.putExtra("mobile", phone);
                        intent.putExtra("address", mAddress);
                        //标识来自哪里
                        String iFirm = intent.getStringExtra("Ifrom");
                        if (!TextUtils.isEmpty(iFirm) && iFirm.equals("OrderInfoConfirmActivity")) {
                            setResult(103, intent);
                            onBackPressed();
                        } else {
                            setResult(102, intent);
                            onBackPressed();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // A network failure only closes the dialog and logs the message; the user stays on
                // the form.
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "===========" + strMsg);
            }
        });

    }

    /*
	 * 加载地址详情
	 */
    private void loadAddress() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", addressId);
        // initWidget has already shown the progress dialog, so both callbacks dismiss it.
        http.post("http://app.shop.example/app/address/detail", params, false, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "==============" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);

                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        nameET.setText(data.getString("name"));
                        phoneET.setText(data.getString("mobile"));
                        // 地区与详细地址以第一个"-"分隔，详细地址中可能含有"-"
                        String[] address = data.getString("address").split("-", 2);
                        addressTV.setText(address[0]);
                        addressET.setText(address[1]);
                        // The server's type string is mapped by enum name to AddressType, and the
                        // address is default when its description equals Default's.
                        isDef = AddressType.valueOf(data.getString("type")).getDesc()
                                .equals(AddressType.Default.getDesc());
                        if (!isDef) {
                            defCheckIV.setBackground(ContextCompat.getDrawable(AddressDetailActivity.this,R.mipmap.ic_address_def_no_check));
                        } else {
                            defCheckIV.setBackground(ContextCompat.getDrawable(AddressDetailActivity.this,R.mipmap.ic_address_def_check));
                        }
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

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Only city changes matter here; district wheel changes need no reload.
        if (wheel == cityWV) {
            updataiDistrict();
        }
    }

    /*
   *更新区
   */
    private void updataiDistrict() {
        // The selected city's code becomes the parent code for the district query, which replaces
        // districtList and resets the district wheel.
        int index = cityWV.getCurrentItem();
        AddressBean address = cityList.get(index);
        loadDistrict(address.getCode());
    }
}
