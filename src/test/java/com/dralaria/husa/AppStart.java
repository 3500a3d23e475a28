package com.dralaria.husa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.activity.load.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (README: mvn -B test -Dtest=AppStart): the backend replacement, then the app from its
 * launcher activity, twice, doing the host's part: it runs the services that were started, lets
 * the main looper, the clock and the HTTP answers run, taps the guide's entry and opens the
 * activities that were started. It prints each screen that it reaches. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("backend replacement at " + Host.backend().url());
        System.out.println("---- first start ----");
        launch();
        System.out.println("---- second start ----");
        launch();
    }

    private static void launch() {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(screen);
        while (screen != null) {
            Host.runStartedServices();
            Host.settle();
            View entry = shownView(screen.getWindow().getDecorView(), R.id.tv_guide_page_in);
            if (entry != null) {
                System.out.println("tap: " + ((TextView) entry).getText());
                entry.performClick();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            }
            Activity next = Host.followStartedActivity(screen);
            if (next != null) {
                Host.settle();
                show(next);
            }
            screen = next;
        }
    }

    private static void show(Activity activity) {
        StringBuilder texts = new StringBuilder();
        int[] pictures = new int[1];
        collect(activity.getWindow().getDecorView(), texts, pictures);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.println("texts: " + texts);
        System.out.println("pictures shown: " + pictures[0]);
    }

    private static void collect(View view, StringBuilder texts, int[] pictures) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ImageView
                && (((ImageView) view).getDrawable() != null || view.getBackground() != null)) {
            pictures[0]++;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, pictures);
            }
        }
    }

    private static View shownView(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownView(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
