/*
 * Adapts RecyclerView scroll events to an internal JazzyScrollListener built with its defaults:
 * effect 8 and no speed limit. The dragging and settling states turn animation on, and idle turns
 * it off. Each scroll computes the visible range from the first child and the child count and
 * passes it on, then both events are forwarded to a delegate when one is set.
 */
package org.nornevo.ui.jazzy;

import android.support.v7.widget.RecyclerView;

public class PagingScrollListener extends RecyclerView.OnScrollListener {

	private final JazzyScrollListener jazzyListener;
	private RecyclerView.OnScrollListener delegate;
	
	public PagingScrollListener() {
		jazzyListener = new JazzyScrollListener();
	}
	
	private void dispatchScrollState(RecyclerView recyclerView, int scrollState) {
		if(delegate != null) {
			delegate.onScrollStateChanged(recyclerView, scrollState);
		}
	}
	
	private void dispatchScroll(RecyclerView recyclerView, int dx, int dy) {
		if(delegate != null) {
			delegate.onScrolled(recyclerView, dx, dy);
		}
	}
	
	private int visibleThreshold = 0;

	public void setVisibleThreshold(int threshold) {
		visibleThreshold = threshold;
	}

	public void setAnimationType(int type) {
		jazzyListener.setAnimationType(type);
	}
	
	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		switch(newState) {
			case RecyclerView.SCROLL_STATE_DRAGGING: case RecyclerView.SCROLL_STATE_SETTLING: {
				jazzyListener.setActive(true);
				break;
			}
			case RecyclerView.SCROLL_STATE_IDLE: {
				jazzyListener.setActive(false);
				break;
			}
		}
		
		dispatchScrollState(recyclerView, newState);
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		final int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
		final int visibleItemCount = recyclerView.getChildCount();
		// With the default threshold 0, ten items all on screen give 10 - 10 = 0, so no animation
		// runs and the stored range stays as it was at the last update.
		final int totalItemCount = recyclerView.getAdapter().getItemCount();
		
		// Lists with no more than visibleThreshold items beyond the visible ones are not animated.
		if (totalItemCount - visibleItemCount > visibleThreshold)
		jazzyListener.updateVisibleItems(recyclerView, firstVisibleItem, visibleItemCount, totalItemCount);
		
		dispatchScroll(recyclerView, dx, dy);
	}

}
