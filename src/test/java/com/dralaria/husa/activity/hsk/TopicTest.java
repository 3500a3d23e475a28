package com.dralaria.husa.activity.hsk;

import static com.dralaria.husa.activity.hsk.Forum.awaitRows;
import static com.dralaria.husa.activity.hsk.Forum.row;
import static com.dralaria.husa.activity.hsk.Forum.rows;
import static com.dralaria.husa.activity.hsk.Forum.started;
import static com.dralaria.husa.activity.hsk.Forum.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dralaria.husa.Host;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.fragment.hsk.MyHtFragment;
import com.dralaria.husa.ui.LoginPopWindow;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Topics: my followed topics, all topics, following; a topic's page, its tabs and check-in. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

    @Before
    public void setUp() {
        Host.backend().reset();
    }

    @Test
    public void followingAndUnfollowingChangesMyTopics() {
        HomeActivity home = Forum.hskTab("13800000001", "123456");
        home.findViewById(R.id.ll_hsk_my_hz).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyHtFragment mine = (MyHtFragment) home.getFragmentManager().findFragmentByTag(MyHtFragment.class.getName());
        ListView list = (ListView) mine.getView().findViewById(R.id.prl_hsk_hot_content);
        awaitRows(list, 4);
        assertEquals("晒晒家乡味", text(row(list, 0), R.id.tv_item_topic_list_title));
        assertEquals("周末去哪儿", text(row(list, 2), R.id.tv_item_topic_list_title));
        assertEquals("关注：2", text(row(list, 2), R.id.tv_item_topic_list_gz));

        row(list, 2).findViewById(R.id.ib_item_topic_list_gz).performClick();
        awaitRows(list, 3);
        assertEquals("随手拍", text(row(list, 1), R.id.tv_item_topic_list_title));

        list.getAdapter().getView(2, null, list).performClick();
        Intent all = started(home, TopicListPageActivity.class);
        TopicListPageActivity topics = Robolectric.buildActivity(TopicListPageActivity.class, all).setup().get();
        ListView allList = ((PullToRefreshListView) topics.findViewById(R.id.prl_topic_list_page_syht)).getRefreshableView();
        awaitRows(allList, 5);
        assertEquals("宠物萌照", text(row(allList, 3), R.id.tv_item_topic_list_title));
        row(allList, 3).findViewById(R.id.ib_item_topic_list_gz).performClick();
        assertTrue(Host.await(() -> "关注：2".equals(text(row(allList, 3), R.id.tv_item_topic_list_gz))));
        Forum.tapRow(allList, 3);
        assertEquals("13", started(topics, TopicDetailActivity.class).getStringExtra("id"));
        topics.findViewById(R.id.iv_title_back).performClick();
        assertTrue(topics.isFinishing());
        assertEquals(102, shadowOf(topics).getResultCode());

        shadowOf(home).receiveResult(all, 102, null);
        assertTrue(Host.await(() -> rows(list) == 4 && "宠物萌照".equals(text(row(list, 2), R.id.tv_item_topic_list_title))));

        home.findViewById(R.id.btn_home_login).performClick();
        Host.latestPopup().getContentView().findViewById(R.id.tv_my_hsk).performClick();
        TopicMyListActivity myScreen = (TopicMyListActivity) Host.followStartedActivity(home);
        ListView myList = ((PullToRefreshListView) myScreen.findViewById(R.id.prl_topic_list_page_syht)).getRefreshableView();
        awaitRows(myList, 4);
        assertEquals("宠物萌照", text(row(myList, 3), R.id.tv_item_topic_list_title));
        Forum.tapRow(myList, 1);
        assertEquals("11", started(myScreen, TopicDetailActivity.class).getStringExtra("id"));
    }

    @Test
    public void followWithoutLoginAsksToLogIn() {
        TopicListPageActivity topics = Forum.open(TopicListPageActivity.class);
        ListView list = ((PullToRefreshListView) topics.findViewById(R.id.prl_topic_list_page_syht)).getRefreshableView();
        awaitRows(list, 5);
        row(list, 1).findViewById(R.id.ib_item_topic_list_gz).performClick();
        assertTrue(Host.latestPopup() instanceof LoginPopWindow);
        assertTrue(Host.latestPopup().isShowing());
    }

    @Test
    public void topicPageShowsItsHeadItsTabsOnEveryPageAndMyLevel() {
        Host.logIn("13800000001", "123456");
        TopicDetailActivity topic = Forum.open(TopicDetailActivity.class, "id", "12");
        assertTrue(Host.await(() -> "随手拍".equals(Host.text(topic, R.id.tv_topic_detail_title))));
        assertEquals("关注：3", Host.text(topic, R.id.tv_topic_detail_gz));
        assertEquals("帖子：11", Host.text(topic, R.id.tv_topic_detail_tz));

        PullToRefreshListView threads = (PullToRefreshListView) topic.findViewById(R.id.prl_topic_detail_thread_hot);
        ListView list = threads.getRefreshableView();
        awaitRows(list, 11);
        Forum.pullUp(threads);
        awaitRows(list, 12);
        assertEquals("公园的荷花", text(row(list, 11), R.id.tv_topic_detail_thread_hot_title));
        Forum.tapRow(list, 11);
        assertEquals("115", started(topic, TzDetailActivity.class).getStringExtra("id"));
        Forum.tapRow(list, 1);
        assertEquals("102", started(topic, TzDetailActivity.class).getStringExtra("id"));

        topic.findViewById(R.id.tv_topic_detail_laber_hot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView hot = ((PullToRefreshListView) visible(topic, R.id.prl_topic_detail_thread_hot)).getRefreshableView();
        awaitRows(hot, 11);
        assertEquals("小区樱花开了", text(row(hot, 1), R.id.tv_topic_detail_thread_hot_title));

        topic.findViewById(R.id.tv_topic_detail_laber_member).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小撒", Host.text(topic, R.id.tv_topic_detail_member_nickname));
        assertEquals("160/300", Host.text(topic, R.id.tv_topic_detail_member_leve));
        assertEquals("lv3", Host.text(topic, R.id.tv_topicdetail_member_live));
        topic.findViewById(R.id.tv_topicdetail_member_detail).performClick();
        Activity levels = Host.followStartedActivity(topic);
        WebView page = (WebView) levels.findViewById(R.id.wv_topic_live_detail_live);
        assertEquals("file:///android_asset/lv.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("等级说明", Host.text(levels, R.id.tv_title_name));
    }

    @Test
    public void checkInOnceADayGivesExperience() {
        Host.logIn("13800000001", "123456");
        TopicDetailActivity topic = Forum.open(TopicDetailActivity.class, "id", "14");
        assertTrue(Host.await(() -> "周末去哪儿".equals(Host.text(topic, R.id.tv_topic_detail_title))));
        View checkIn = topic.findViewById(R.id.ib_topic_detail_qd);
        assertTrue(checkIn.isClickable());
        checkIn.performClick();
        Forum.awaitToast("签到成功。");
        assertFalse(checkIn.isClickable());
        Host.settle();
        topic.findViewById(R.id.tv_topic_detail_laber_member).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("35/50", Host.text(topic, R.id.tv_topic_detail_member_leve));

        TopicDetailActivity again = Forum.open(TopicDetailActivity.class, "id", "14");
        assertTrue(Host.await(() -> "周末去哪儿".equals(Host.text(again, R.id.tv_topic_detail_title))));
        assertFalse(again.findViewById(R.id.ib_topic_detail_qd).isClickable());
    }

    @Test
    public void unknownTopicClosesItsPage() {
        TopicDetailActivity topic = Forum.open(TopicDetailActivity.class, "id", "99");
        assertTrue(Host.await(topic::isFinishing));
        assertEquals(topic.getString(R.string.str_net_erro), ShadowToast.getTextOfLatestToast());
    }

    /** The shown view of that id (the topic's tabs use one layout). */
    private static View visible(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
