/* Stand-in for handmark's Android-PullToRefresh (com.handmark.pulltorefresh.library), written from
 * this app's calls: PullToRefreshListView (from layouts: setAdapter, setOnItemClickListener, plus
 * PullToRefreshBase's members). The inner ListView carries one empty, unselectable header row, as
 * the library's loading header does, so item positions start at 1: the app's click handlers read
 * getItem(position - 1) or getItemAtPosition(position). */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The layout's attributes (divider, selector, ...) are the list's too; the layout's id
        // names the wrapper only.
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        View header = new View(context);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        listView.addHeaderView(header, null, false);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
