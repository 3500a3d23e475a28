package com.dralaria.husa.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可加头部的 GridView: 每个头部独占一整行, 排在数据项之前.
 * addHeaderView 要在 setAdapter 之前调用. 头部所在行的位置 getItemAtPosition 返回 null,
 * 也不响应条目点击; 数据项的位置 = 头部数 x 列数 + 数据下标.
 */
public class HeaderGridView extends GridView {

    private final List<View> headerViews = new ArrayList<View>();
    private HeaderViewGridAdapter headerAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v) {
        headerViews.add(v);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerViews.isEmpty() || adapter == null) {
            headerAdapter = null;
            super.setAdapter(adapter);
        } else {
            headerAdapter = new HeaderViewGridAdapter(adapter);
            headerAdapter.setNumColumns(columns());
            super.setAdapter(headerAdapter);
        }
    }

    private int columns() {
        int n = getNumColumns();
        return n > 0 ? n : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerAdapter != null && headerAdapter.setNumColumns(columns())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 头部的外框: 宽度取整个 GridView 的内容宽度, 而不是一列的宽度.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 把头部(每个占一行: 头部本身 + 同行的空白格)放在被包装的适配器前面.
     */
    private class HeaderViewGridAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final List<FullWidthLayout> containers = new ArrayList<FullWidthLayout>();
        private int numColumns = 1;

        HeaderViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        /** @return 列数是否变了 */
        boolean setNumColumns(int numColumns) {
            if (numColumns < 1 || this.numColumns == numColumns) {
                return false;
            }
            this.numColumns = numColumns;
            notifyDataSetChanged();
            return true;
        }

        private int headerPositions() {
            return headerViews.size() * numColumns;
        }

        private FullWidthLayout container(int header) {
            while (containers.size() <= header) {
                containers.add(null);
            }
            FullWidthLayout c = containers.get(header);
            View v = headerViews.get(header);
            if (c == null) {
                c = new FullWidthLayout(getContext());
                containers.set(header, c);
            }
            if (v.getParent() != c) {
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                c.addView(v);
            }
            return c;
        }

        @Override
        public int getCount() {
            return headerPositions() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int adjusted = position - headerPositions();
            return adjusted >= 0 && adjusted < adapter.getCount() && adapter.isEnabled(adjusted);
        }

        @Override
        public Object getItem(int position) {
            int adjusted = position - headerPositions();
            if (adjusted >= 0 && adjusted < adapter.getCount()) {
                return adapter.getItem(adjusted);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            int adjusted = position - headerPositions();
            if (adjusted >= 0 && adjusted < adapter.getCount()) {
                return adapter.getItemId(adjusted);
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int adjusted = position - headerPositions();
            if (adjusted >= 0 && adjusted < adapter.getCount()) {
                return adapter.getItemViewType(adjusted);
            }
            return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerPositions = headerPositions();
            if (position < headerPositions) {
                int header = position / numColumns;
                FullWidthLayout c = container(header);
                if (position % numColumns == 0) {
                    return c;
                }
                // 同一行的其余格子: 不可见的占位, 高度与头部相同
                View filler = new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                filler.setMinimumHeight(c.getMeasuredHeight());
                return filler;
            }
            return adapter.getView(position - headerPositions, convertView, parent);
        }
    }
}
