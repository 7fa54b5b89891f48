// Small working replacement for the kankan wheel picker's WheelView: shows the previous, current
// and next item (current one shaded); tapping the top third moves back, the bottom third forward.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

	private AbstractWheelTextAdapter adapter;
	private int currentItem;
	private boolean cyclic;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		showItems();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = adapter.getItemsCount();
		if (cyclic) {
			index = (index % count + count) % count;
		}
		if (index >= 0 && index < count) {
			currentItem = index;
			showItems();
		}
	}

	private void showItems() {
		removeAllViews();
		int count = adapter.getItemsCount();
		// Always three rows, where the kankan WheelView shows five by default and scrolls by
		// dragging or flinging rather than tapping.
		for (int i = currentItem - 1; i <= currentItem + 1; i++) {
			int index = cyclic ? (i + count) % count : i;
			boolean exists = index >= 0 && index < count;
			View item = adapter.getItem(exists ? index : currentItem, null, this);
			if (!exists) {
				item.setVisibility(INVISIBLE);
			} else if (i == currentItem) {
				item.setBackgroundColor(0x40808080);
			}
			addView(item);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float row = event.getY() * 3 / getHeight();
			if (row < 1) {
				setCurrentItem(currentItem - 1);
			} else if (row >= 2) {
				setCurrentItem(currentItem + 1);
			}
		}
		return true;
	}
}
