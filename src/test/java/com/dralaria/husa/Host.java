package com.dralaria.husa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.backend.HusaBackend;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import org.greenrobot.eventbus.EventBus;
import org.kymjs.kjframe.http.HusaServer;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the tests and the start: the backend replacement on
 * a loopback port with husa.server pointing at it, the started services run, the started
 * activities opened, the main looper and the HTTP answers let run.
 */
public final class Host {
    private static HusaBackend backend;
    private static Application testApp;

    private Host() {
    }

    /**
     * Starts the backend replacement once per JVM and points the app's HTTP (and Picasso) at it.
     * Each test calls it first (in its @Before).
     */
    public static synchronized HusaBackend backend() {
        if (testApp != RuntimeEnvironment.getApplication()) {
            // A new test: an earlier test's requests may still be answered. Let them end and
            // run their callbacks now; they act on that test's screens, so what they throw there
            // is no fault of this test.
            testApp = RuntimeEnvironment.getApplication();
            // The earlier test's screens are never destroyed here, so they never unregister from
            // EventBus: this test gets a default EventBus of its own.
            try {
                Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
                defaultBus.setAccessible(true);
                defaultBus.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (backend != null) {
                try {
                    backend.awaitQuiet();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                    try {
                        shadowOf(Looper.getMainLooper()).idle();
                    } catch (RuntimeException onAnEarlierScreen) {
                        // dropped with that screen
                    }
                }
            }
        }
        if (backend == null) {
            backend = HusaBackend.start(0);
            System.setProperty("husa.server", backend.url());
            // Picasso (served as it is) fetches pictures itself: its web addresses follow the
            // setting too, as the stand-ins' requests do.
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                    .requestTransformer(Host::toServer).build());
        }
        return backend;
    }

    private static Request toServer(Request request) {
        String scheme = request.uri == null ? null : request.uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return request;
        }
        return request.buildUpon().setUri(Uri.parse(HusaServer.rewrite(request.uri.toString()))).build();
    }

    /** Runs every service that was started, in order, as Android would. Returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> cls =
                        (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
                count++;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /** Opens the activity that {@code from} started last, or null when it started none. */
    public static Activity followStartedActivity(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs action with the backend out of reach, as with no network, and lets its failures arrive. */
    public static void withoutNetwork(Runnable action) {
        String server = System.getProperty("husa.server");
        System.setProperty("husa.server", "http://127.0.0.1:1");
        try {
            action.run();
            settle();
        } finally {
            System.setProperty("husa.server", server);
        }
    }

    /**
     * Lets the main looper and the HTTP answers run until nothing has reached the main looper for
     * half a second (at most 10 s).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the main looper and the HTTP answers run until the condition holds or 10 s pass. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Waits, as a user would, until the screen holds the upload token that it asks for when it
     * opens: before that its upload goes out with no token, and the backend refuses it.
     */
    public static void awaitUpToken(Activity screen) {
        if (!await(() -> {
            try {
                Field token = screen.getClass().getDeclaredField("UP_TOKEN");
                token.setAccessible(true);
                return !TextUtils.isEmpty((String) token.get(screen));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        })) {
            throw new AssertionError(screen.getClass().getSimpleName() + " got no upload token");
        }
    }

    /** The fragments that the screen shows, by class: one, when its tabs work. */
    public static List<Class<?>> shownFragments(Activity screen) {
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : screen.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown.add(fragment.getClass());
            }
        }
        return shown;
    }

    /** The home screen, with the version that the splash's version service leaves in its cache. */
    public static HomeActivity home() {
        PreferenceHelper.write(RuntimeEnvironment.getApplication(), "banner_data", "version_code", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Logs in through the home page's login popup; answers the home screen that opens next. */
    public static HomeActivity logIn(String phone, String pwd) {
        HomeActivity home = home();
        home.findViewById(R.id.btn_home_login).performClick();
        View content = latestPopup().getContentView();
        setText(content, R.id.et_home_login_phone, phone);
        setText(content, R.id.et_home_login_pwd, pwd);
        content.findViewById(R.id.btn_home_login_submit).performClick();
        if (!await(home::isFinishing)
                || !PreferenceHelper.readBoolean(RuntimeEnvironment.getApplication(), "husa_config", "is_login", false)) {
            throw new AssertionError("log in as " + phone + " failed");
        }
        HomeActivity next = (HomeActivity) followStartedActivity(home);
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static void setText(Activity activity, int id, String text) {
        setText(activity.getWindow().getDecorView(), id, text);
    }

    public static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
