package com.dralaria.husa.activity.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralaria.husa.Host;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.backend();
    }

    @Test
    public void splashStartsItsServicesThenOpensTheGuideOnAFirstRun() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(android.R.id.content));

        Set<String> started = new HashSet<String>();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(service.getComponent().getShortClassName());
        }
        assertEquals(14, started.size());
        assertTrue(started.contains(".service.HomeBannerService"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuidePageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashLeftWithTheBackKeyOpensNoScreenAfterItsDelay() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void guideEntryOpensHomeAndTheNextStartSkipsTheGuide() {
        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        // Each page holds an entry view; after one turn the last page shows its own.
        View entry = shownEntry(guide.getWindow().getDecorView());
        assertNotNull(entry);
        entry.performClick();

        Intent home = shadowOf(guide).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(PreferenceHelper.readBoolean(guide, "husa_config", "is_first_into_app", true));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashServicesFillTheCacheThatTheHomeTabShows() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(14, Host.runStartedServices());
        for (String key : new String[]{"version_code", "home_banner_list", "home_article", "home_hot_thread"}) {
            assertTrue(key, Host.await(() -> PreferenceHelper.readString(RuntimeEnvironment.getApplication(),
                    "banner_data", key) != null));
        }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("周末美食节本周六开幕",
                ((TextView) home.findViewById(R.id.tv_home_article_one)).getText().toString());
        ViewGroup hotThreads = (ViewGroup) home.findViewById(R.id.ll_home_hot_thread);
        assertEquals(5, hotThreads.getChildCount());
        assertEquals("小区樱花开了", ((TextView) hotThreads.getChildAt(1)
                .findViewById(R.id.tv_home_hot_thread_item_name)).getText().toString());
    }

    private static View shownEntry(View view) {
        if (view.getId() == R.id.tv_guide_page_in && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownEntry(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
