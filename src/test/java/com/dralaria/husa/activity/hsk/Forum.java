package com.dralaria.husa.activity.hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.Host;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** What the forum's tests do as the user and the host: the tabs, list rows, swipes, pictures. */
final class Forum {

    private Forum() {
    }

    /** The home screen's HSK tab, logged in as the member of that phone (null: not logged in). */
    static HomeActivity hskTab(String phone, String pwd) {
        HomeActivity home = phone == null ? Host.home() : Host.logIn(phone, pwd);
        home.findViewById(R.id.ll_home_laber_hsk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The member logs out (the logged-in menu's log out clears the same settings). */
    static void logOut() {
        PreferenceHelper.clean(RuntimeEnvironment.getApplication(), "husa_config");
    }

    /** Types into a field of the screen, the field focused (the host reports the focus). */
    static EditText type(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field);
        field.setText(text);
        return field;
    }

    /** Starts a screen with the extras its callers give, as the host does. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The rows of a list, its header rows included. */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static void awaitRows(ListView list, int rows) {
        assertTrue("rows: " + rows(list), Host.await(() -> rows(list) == rows));
    }

    /** The view that the list shows at a position (header rows counted). */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A tap on a list row. */
    static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Scrolls to the list's end and swipes up there, as a user reading on does. */
    static void swipeUp(ListView list) {
        toEnd(list);
        swipe(list, list);
    }

    /** Pulls a pull-to-refresh list up from its end. */
    static void pullUp(PullToRefreshListView wrapper) {
        ListView list = wrapper.getRefreshableView();
        toEnd(list);
        swipe(wrapper, list);
    }

    private static void toEnd(ListView list) {
        list.setSelection(rows(list) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (list.canScrollList(1)) {
            list.scrollListBy(list.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void swipe(View target, View list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10f;
        float density = list.getResources().getDisplayMetrics().density;
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 10 * density, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 100 * density, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that `from` started last: its class and extras. */
    static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void awaitToast(String text) {
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(),
                Host.await(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A picture in the app's files, as the photo picker answers its path. */
    static String picture(String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** What the photo picker answers for these picture paths. */
    static Intent picked(String... paths) throws JSONException {
        return new Intent().putExtra("photoUrl",
                new JSONObject().put("photoUrl", new JSONArray(java.util.Arrays.asList(paths))).toString());
    }

    static int red() {
        return Color.rgb(200, 40, 40);
    }

    static int blue() {
        return Color.rgb(40, 80, 200);
    }

    /** Asks the backend replacement directly (form params), answering its data. */
    static JSONObject ask(String path, String form) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend().url() + "/app/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(answer.toString(), "000000", answer.getString("code"));
            return answer.optJSONObject("data");
        }
    }

    /** The bytes that an address of the app's (rewritten to the backend replacement) serves. */
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(org.kymjs.kjframe.http.HusaServer.rewrite(url)).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Children of a view group, found by id among its descendants. */
    static ViewGroup group(View root, int id) {
        return (ViewGroup) root.findViewById(id);
    }
}
