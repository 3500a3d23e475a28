package com.dralaria.husa.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.dralaria.husa.Host;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Addresses: the list that the settings open, the detail screen, the region picker, contacts. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Before
    public void setUp() {
        Host.backend().reset();
    }

    @Test
    public void addressFromAContactAndTheRegionPickerIsSavedAsTheDefault() {
        AddressListActivity list = openList();
        assertEquals("小撒", rowText(list, 0, R.id.tv_address_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_address_def).getVisibility());

        list.findViewById(R.id.tv_address_add).performClick();
        Intent toDetail = shadowOf(list).peekNextStartedActivity();
        AddressDetailActivity detail = (AddressDetailActivity) Host.followStartedActivity(list);

        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        detail.findViewById(R.id.iv_address_detail_contacts).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("王阿姨", Host.text(detail, R.id.et_address_detail_name));
        assertEquals("13900000022", Host.text(detail, R.id.et_address_detail_phone));

        detail.findViewById(R.id.tv_address_detail).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        WheelView city = (WheelView) picker.findViewById(R.id.wv_address_city);
        WheelView district = (WheelView) picker.findViewById(R.id.wv_address_district);
        assertEquals(5, district.getChildCount()); // 杭州市's districts first
        city.getChildAt(1).performClick();
        district.getChildAt(2).performClick();
        picker.findViewById(R.id.tv_goods_address_submit).performClick();
        assertEquals("宁波市鄞州区", Host.text(detail, R.id.tv_address_detail));

        Host.setText(detail, R.id.et_address_detail_address_xx, "中山东路100号");
        detail.findViewById(R.id.iv_address_detail_def_check).performClick();
        detail.findViewById(R.id.btn_address_save).performClick();
        assertTrue(Host.await(detail::isFinishing));
        assertEquals(102, shadowOf(detail).getResultCode());

        shadowOf(list).receiveResult(toDetail, 102, shadowOf(detail).getResultIntent());
        assertTrue(Host.await(() -> listView(list).getCount() == 3 && "王阿姨".equals(rowText(list, 0, R.id.tv_address_name))));
        assertEquals("宁波市鄞州区 中山东路100号", rowText(list, 0, R.id.tv_address_address));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_address_def).getVisibility());
    }

    @Test
    public void addressIsDeletedFromItsDetailAndAnotherMadeTheDefault() {
        AddressListActivity list = openList();
        Intent toDetail = clickRow(list, 1);
        AddressDetailActivity detail = (AddressDetailActivity) Host.followStartedActivity(list);
        assertTrue(Host.await(() -> "宁波市鄞州区".equals(Host.text(detail, R.id.tv_address_detail))));
        assertEquals("天童南路8号", Host.text(detail, R.id.et_address_detail_address_xx));
        detail.findViewById(R.id.tv_title_usercore_right).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(detail::isFinishing));
        shadowOf(list).receiveResult(toDetail, 102, null);
        assertTrue(Host.await(() -> listView(list).getCount() == 1));

        // the older list screen, which nothing opens, sets the default on its rows
        PreferenceHelper.clean(RuntimeEnvironment.getApplication(), "husa_config");
        Host.logIn("13800000002", "654321");
        AddressManagerListActivity manager = Robolectric.buildActivity(AddressManagerListActivity.class).setup().get();
        assertTrue(Host.await(() -> listView(manager).getCount() == 1));
        manager.findViewById(R.id.tv_address_add).performClick();
        Intent toAdd = shadowOf(manager).peekNextStartedActivity();
        AddressDetailActivity added = (AddressDetailActivity) Host.followStartedActivity(manager);
        Host.setText(added, R.id.et_address_detail_name, "阿花同事");
        Host.setText(added, R.id.et_address_detail_phone, "13700000003");
        added.findViewById(R.id.tv_address_detail).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_goods_address_submit).performClick();
        Host.setText(added, R.id.et_address_detail_address_xx, "文一路5号");
        added.findViewById(R.id.btn_address_save).performClick();
        assertTrue(Host.await(added::isFinishing));
        shadowOf(manager).receiveResult(toAdd, 102, null);
        assertTrue(Host.await(() -> listView(manager).getCount() == 2));
        assertEquals("阿花同事", rowText(manager, 1, R.id.tv_address_name));
        row(manager, 1).findViewById(R.id.ll_address_def_check).performClick();
        assertTrue(Host.await(() -> "阿花同事".equals(rowText(manager, 0, R.id.tv_address_name))));
    }

    @Test
    public void addressWithABadPhoneNumberIsRefused() {
        AddressDetailActivity detail = newAddress("小撒", "1380000000");
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertTrue(!detail.isFinishing());
    }

    @Test
    public void addressWithoutANameIsRefused() {
        AddressDetailActivity detail = newAddress("", "13800000001");
        assertEquals("请填写收货人姓名", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertTrue(!detail.isFinishing());
    }

    // ---- helpers ----

    /** Logs in as 1001 and opens the address list from the settings, as the logged-in menu leads. */
    private AddressListActivity openList() {
        Host.logIn("13800000001", "123456");
        HomeActivity home = Host.home();
        home.findViewById(R.id.btn_home_login).performClick();
        Host.latestPopup().getContentView().findViewById(R.id.tb_my_setting).performClick();
        SettingActivity settings = (SettingActivity) Host.followStartedActivity(home);
        settings.findViewById(R.id.rl_setting_address).performClick();
        AddressListActivity list = (AddressListActivity) Host.followStartedActivity(settings);
        assertTrue(Host.await(() -> listView(list).getCount() == 2));
        return list;
    }

    private AddressDetailActivity newAddress(String name, String phone) {
        AddressListActivity list = openList();
        list.findViewById(R.id.tv_address_add).performClick();
        AddressDetailActivity detail = (AddressDetailActivity) Host.followStartedActivity(list);
        Host.setText(detail, R.id.et_address_detail_name, name);
        Host.setText(detail, R.id.et_address_detail_phone, phone);
        detail.findViewById(R.id.tv_address_detail).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_goods_address_submit).performClick();
        Host.setText(detail, R.id.et_address_detail_address_xx, "文三路1号");
        detail.findViewById(R.id.btn_address_save).performClick();
        return detail;
    }

    private static ListView listView(Activity list) {
        return (ListView) list.findViewById(R.id.lv_address);
    }

    private static View row(Activity list, int position) {
        ListView lv = listView(list);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String rowText(Activity list, int position, int id) {
        return Host.text(row(list, position), id);
    }

    private static Intent clickRow(Activity list, int position) {
        ListView lv = listView(list);
        lv.layout(0, 0, 480, 800);
        lv.performItemClick(lv.getChildAt(position), position, position);
        return shadowOf(list).peekNextStartedActivity();
    }

    /** The device's contacts: one contact, id 7, with one phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.TYPE});
                if ("7".equals(args[0])) {
                    phones.addRow(new Object[] {"+86 139-0000-0022", "王阿姨", 2});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[] {uri.getLastPathSegment(), 1});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
