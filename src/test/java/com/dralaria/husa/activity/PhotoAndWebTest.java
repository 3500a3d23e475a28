package com.dralaria.husa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.dralaria.husa.Host;
import com.dralaria.husa.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The photo viewer that thread pictures open, and the web page that web links open. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndWebTest {

    @Before
    public void setUp() {
        Host.backend();
    }

    @Test
    public void photoViewerShowsThePicturesFromTheIndexAndSavesOne() {
        String img = Host.backend().url() + "/img/";
        JSONArray pictures = new JSONArray().put(img + "thread102a.png").put(img + "thread102b.png")
                .put(img + "thread102c.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoLookActivity.class)
                .putExtra("imageList", pictures.toString()).putExtra("index", 1);
        PhotoLookActivity look = Robolectric.buildActivity(PhotoLookActivity.class, intent).setup().get();

        ConvenientBanner<?> banner = (ConvenientBanner<?>) look.findViewById(R.id.vp_photo_look);
        assertEquals(3, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        assertEquals(1, banner.getCurrentItem());

        look.findViewById(R.id.tv_photo_download).performClick();
        assertTrue(Host.await(() -> "图片保存成功".equals(ShadowToast.getTextOfLatestToast())));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "husa").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void webPageLoadsTheAddressItIsGiven() {
        String page = Host.backend().url() + "/page/1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendWebActivity.class)
                .putExtra("url", page);
        RecommendWebActivity web = Robolectric.buildActivity(RecommendWebActivity.class, intent).setup().get();
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.wb_recommend_web)).getLastLoadedUrl());
    }
}
