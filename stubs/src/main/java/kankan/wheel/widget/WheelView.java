/*
 * Stand-in for android-wheel's WheelView (kankan.wheel.widget), written from this app's calls
 * (AddressDetailActivity): setViewAdapter, setVisibleItems, setCurrentItem, getCurrentItem,
 * addChangingListener. A plain picker, not a spinning wheel: a vertical column of the adapter's
 * item texts, the current one highlighted; tapping a row makes it current. setCurrentItem with a
 * new index in range tells every changing listener (oldValue, newValue), as the wheel does; a
 * new adapter starts at item 0 without telling them. setVisibleItems is kept and not used (every
 * item is shown).
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

	private AbstractWheelTextAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		adapter = viewAdapter;
		currentItem = 0;
		removeAllViews();
		for (int i = 0; i < adapter.getItemsCount(); i++) {
			TextView row = new TextView(getContext());
			row.setGravity(Gravity.CENTER);
			row.setPadding(0, 12, 0, 12);
			row.setText(adapter.getItemText(i));
			final int index = i;
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		highlight();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		highlight();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void highlight() {
		for (int i = 0; i < getChildCount(); i++) {
			TextView row = (TextView) getChildAt(i);
			row.setTextColor(i == currentItem ? Color.parseColor("#d0342c") : Color.GRAY);
		}
	}
}
