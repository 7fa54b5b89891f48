/*
 * Draws one dot per page in a row, with the current page's active bitmap painted over its inactive
 * one. Width is dot width times pages plus a separation between neighbours, and setNumPages lays
 * the view out again around its old centre. forwards and backwards wrap around the ends.
 */
package dk.beltavel.meterreadings.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.beltavel.meterreadings.R;

/**
 * View that draws a dot per page and highlights the current page
 */
public class PageIndicator extends View {
	
	private Bitmap pagerInactive;
	private Bitmap pagerActive;
	private int pagerBitmapWidth;
	private int pagerBitmapHeight;
	private int numPages = 1;
	private int currentPage = 0;

	private int dotSeperation = 10;
	
	public PageIndicator(Context context) {
		super(context);
		init();
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
	    pagerInactive = BitmapFactory.decodeResource(getResources(), R.drawable.page_inactive_v2);
	    pagerActive = BitmapFactory.decodeResource(getResources(), R.drawable.page_active_v2);
	    // Each slot takes the larger size of the two bitmaps, so either fits in it.
	    pagerBitmapWidth = Math.max(pagerActive.getWidth(), pagerInactive.getWidth());
	    pagerBitmapHeight = Math.max(pagerActive.getHeight(), pagerInactive.getHeight());
	}

	/**
	 * @return the dotSeperation
	 */
	public int getDotSeperation() {
		return dotSeperation;
	}

	/**
	 * @param dotSeperation the dotSeperation to set
	 */
	public void setDotSeperation(int dotSeperation) {
		this.dotSeperation = dotSeperation;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		// Keeps the centre: with 20-pixel dots and separation 10, going from 3 to 5 pages widens
		// 80 to 140, so left moves 30 pixels.
		int currentWidth = (this.numPages * this.pagerBitmapWidth) + (dotSeperation * (this.numPages-1));
		int newWidth = (this.pagerBitmapWidth * numPages) + (dotSeperation * (numPages-1));
		int left = getLeft() - ((newWidth-currentWidth)/2);
		this.layout(left, getTop(), (this.pagerBitmapWidth * numPages) + (dotSeperation * (numPages-1)) + left, getBottom());
		this.numPages = numPages;
		invalidate();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		// Out-of-range pages are clamped to the first or last page.
		if (currentPage >= this.numPages) {
			this.currentPage = this.numPages-1;
		} else if (currentPage < 0) {
			this.currentPage = 0;
		} else {
			this.currentPage = currentPage;
		}
		invalidate();
	}

	public void forwards() {
		// Wraps from the last page to the first.
		this.currentPage = (this.currentPage + 1) % this.numPages;
		invalidate();
	}

	public void backwards() {
		if (this.currentPage == 0) {
			this.currentPage = this.numPages-1;
		} else {
			this.currentPage--;
		}
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas c) {
		Paint painter = new Paint();
		for(int i = 0; i < this.numPages; i++) {
			// Each dot starts at i times slot width plus separation and is centred vertically
			// within the slot height.
			c.drawBitmap(this.pagerInactive, (this.pagerBitmapWidth*i) + dotSeperation*i, (this.pagerBitmapHeight-this.pagerInactive.getHeight())/2, painter);
			if(i == this.currentPage) {
				c.drawBitmap(this.pagerActive, (this.pagerBitmapWidth*i) + dotSeperation*i, (this.pagerBitmapHeight-this.pagerActive.getHeight())/2, painter);
			}
		}
    }

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and always asks for the exact row size.
		setMeasuredDimension((this.pagerBitmapWidth * this.numPages) + (dotSeperation* (this.numPages-1)), this.pagerBitmapHeight);
	}

}
