/* Stand-in for handmark's Android-PullToRefresh (com.handmark.pulltorefresh.library), written from
 * this app's calls: PullToRefreshScrollView (from a layout; the child given there goes into the
 * inner ScrollView; setOnRefreshListener(OnRefreshListener<ScrollView>), onRefreshComplete). */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        // The layout's attributes (fillViewport, scrollbars, ...) are the scroll view's too; the layout's
        // id names the wrapper only.
        ScrollView scrollView = new ScrollView(context, attrs);
        scrollView.setId(View.NO_ID);
        return scrollView;
    }
}
