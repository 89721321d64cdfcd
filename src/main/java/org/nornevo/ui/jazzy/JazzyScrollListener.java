/*
 * Animates list items as they scroll into view. Each scroll callback goes to updateVisibleItems,
 * which compares the new visible range with the range from the previous call and passes each newly
 * shown position to tryAnimateItem. tryAnimateItem applies the once-only, fling-only and speed
 * limits, then runAnimation hands the view to the current ScrollAnimator. onScrollStateChanged
 * turns animation on for touch scrolling and off when idle, and both callbacks are forwarded to a
 * wrapped listener when one is set.
 */
package org.nornevo.ui.jazzy;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.util.HashSet;

import org.nornevo.R;
import org.nornevo.ui.jazzy.effects.AlphaEffect;
import org.nornevo.ui.jazzy.effects.CardsEffect;
import org.nornevo.ui.jazzy.effects.CurlEffect;
import org.nornevo.ui.jazzy.effects.FlyEffect;
import org.nornevo.ui.jazzy.effects.GrowEffect;
import org.nornevo.ui.jazzy.effects.RollEffect;
import org.nornevo.ui.jazzy.effects.ReverseEffect;
import org.nornevo.ui.jazzy.effects.SlideEffect;
import org.nornevo.ui.jazzy.effects.SlideInEffect;
import org.nornevo.ui.jazzy.effects.StandardEffect;
import org.nornevo.ui.jazzy.effects.SwingEffect;
import org.nornevo.ui.jazzy.effects.TwirlEffect;
import org.nornevo.ui.jazzy.effects.WaveEffect;
import org.nornevo.ui.jazzy.effects.ZigzagEffect;
import org.nornevo.ui.jazzy.effects.ZoomEffect;

public class JazzyScrollListener implements OnScrollListener {

	private ScrollAnimator scrollAnimator = null;
	private OnScrollListener wrappedListener;
	
	/**
	 * New items are animated only while this is true; a touch scroll or an outside setActive call
	 * sets it.
	 */
	private boolean active = false;
	
	private boolean animateChildren;
	private boolean onlyAnimateOnce;
	/**
	 * Visible range from the previous call; -1 means no range has been recorded yet.
	 */
	private int lastFirstVisible = -1;
	private int lastLastVisible = -1;
	
	private boolean flinging;
	private boolean onlyWhenFlinging;
	
	private int lastScrollPosition = 0;
	private long lastScrollTime = 0;
	private double scrollSpeed = 0;
	
	public JazzyScrollListener() {
		this(null, null);
	}
	
	public JazzyScrollListener(Context context, AttributeSet attrs) {
		int maxVelocity = 0;
		// With no context or attributes, effect 8 is used, whereas a styled view that lacks the
		// attribute gets effect 0.
		int effect = 8;

		if (context != null && attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.JazzyListView);
			effect = a.getInteger(R.styleable.JazzyListView_jazzy_effect, 0);
			maxVelocity = a.getInteger(R.styleable.JazzyListView_jazzy_max_velocity, 0);
			onlyAnimateOnce = a.getBoolean(R.styleable.JazzyListView_jazzy_only_animate_new_items, false);
			onlyWhenFlinging = a.getBoolean(R.styleable.JazzyListView_jazzy_only_animate_fling, false);
			animateChildren = a.getBoolean(R.styleable.JazzyListView_jazzy_simulate_grid_with_list, false);
			
			a.recycle();
		}

		setAnimationType(effect);
		// Field initializers run before this body, so the later maxVelocity declaration does not
		// undo this call.
		setMaxVelocity(maxVelocity);
	}

	private int maxVelocity = 0;

	private final HashSet<Integer> animatedPositions = new HashSet<Integer>();

	/**
	 * Speed is position changes per second, taken from the time since the last change: a gap of 50
	 * ms gives 1000 / 50 = 20. A gap below 1 ms makes newSpeed positive infinity, so the stored
	 * speed grows by ten percent instead, or stays 0 if it was 0. Nothing is measured while
	 * maxVelocity is 0 or less.
	 */
	private void updateScrollSpeed(int someItemPosition, int totalItemCount) {
		if (maxVelocity > 0 && lastScrollPosition != someItemPosition) {
			long now = System.currentTimeMillis();
			long delta = now - lastScrollTime;
			double newSpeed = (1d / delta) * 1000;
			
			if(delta < 1) {
				if(newSpeed < scrollSpeed * 0.9f) {
					scrollSpeed *= 0.9f;
				}
				else if(newSpeed > scrollSpeed * 1.1f) {
					scrollSpeed *= 1.1f;
				}
				else {
					scrollSpeed = newSpeed;
				}
			}
			else {
				scrollSpeed = newSpeed;
			}
			
			lastScrollPosition = someItemPosition;
			lastScrollTime = now;			
		}
	}
	
	private void tryAnimateItem(View item, int position, int direction) {
		if (active) {
			// A position enters animatedPositions only after it passes the speed check, so an item
			// skipped for speed can still animate later.
			if(onlyAnimateOnce && animatedPositions.contains(position)) {
				return;
			}
			if(onlyWhenFlinging && !flinging) {
				return;
			}
			
			// A limit of 0 or less means no limit. With a limit of 15, a speed of 20 skips the
			// animation.
			if (maxVelocity <= 0 || maxVelocity >= scrollSpeed) {
				if (animateChildren) {
					// Simulated grids expect each row to be a ViewGroup; every child is animated
					// with the row's position.
					final ViewGroup v = (ViewGroup) item;

					for (int i = 0; i < v.getChildCount(); i++) {
						runAnimation(v.getChildAt(i), position, direction);
					}
				} else {
					runAnimation(item, position, direction);
				}
				
				animatedPositions.add(position);
			}
		}
	}
	
	public void setMaxVelocity(int velocity) {
		this.maxVelocity = velocity;
	}

	/**
	 * Scrolling up from positions 5..10 to 3..8 animates positions 3 and 4 at child indexes 0 and
	 * 1, with direction -1. Scrolling down from 3..8 to 5..10 animates positions 10 and 9 at child
	 * indexes 5 and 4, with direction 1. The range is stored on every call, even while inactive,
	 * so the next comparison starts from what is on screen now.
	 */
	public final void updateVisibleItems(ViewGroup group, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		final boolean hasLastVisible = lastFirstVisible != -1 && lastLastVisible != -1;
		final int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		
		if (active && hasLastVisible) {
			updateScrollSpeed(firstVisibleItem, totalItemCount);
			
			// items that came into view at the top
			int indexAfterFirst = 0;
			while (firstVisibleItem + indexAfterFirst < lastFirstVisible) {
				View item = group.getChildAt(indexAfterFirst);

				tryAnimateItem(item, firstVisibleItem + indexAfterFirst, -1);
				indexAfterFirst++;
			}
			
			// items that came into view at the bottom
			int indexBeforeLast = 0;
			while (lastVisibleItem - indexBeforeLast > lastLastVisible) {
				View item = group.getChildAt(lastVisibleItem - firstVisibleItem - indexBeforeLast);

				tryAnimateItem(item, lastVisibleItem - indexBeforeLast, 1);
				indexBeforeLast++;
			}
		} else if (!hasLastVisible) {
			// on the first pass the visible items count as already animated
			for(int i = firstVisibleItem; i <= lastVisibleItem; i++) {
				// Marking these stops onlyAnimateOnce from later animating rows that were on
				// screen from the start.
				animatedPositions.add(i);
			}
		}
		
		lastFirstVisible = firstVisibleItem;
		lastLastVisible = lastVisibleItem;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setAnimationType(int type) {
		ScrollAnimator animator;
		
		// An unknown number returns early and leaves the current animator in place.
		switch(type) {
			case 0: animator = new StandardEffect(); break;
			case 1: animator = new GrowEffect(); break;
			case 2: animator = new AlphaEffect(); break;
			case 3: animator = new SwingEffect(); break;
			case 4: animator = new TwirlEffect(); break;
			case 5: animator = new CardsEffect(); break;
			case 6: animator = new FlyEffect(); break;
			case 7: animator = new SlideEffect(); break;
			case 8: animator = new WaveEffect(); break;
			case 9: animator = new ZoomEffect(); break;
			case 10: animator = new RollEffect(); break;
			case 11: animator = new ZigzagEffect(); break;
			case 12: animator = new SlideInEffect(); break;
			case 13: animator = new ReverseEffect(); break;
			case 14: animator = new CurlEffect(); break;
			default: return;
		}
		
		setScrollAnimator(animator);
	}
	
	public void setScrollAnimator(ScrollAnimator animator) {
		this.scrollAnimator = animator;
	}

	private void dispatchScrollState(AbsListView view, int scrollState) {
		if(wrappedListener != null) {
			wrappedListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	private void dispatchScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(wrappedListener != null) {
			wrappedListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	private void runAnimation(final View v, int position, int direction) {
		try {
			final ViewPropertyAnimator animator = v.animate().setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
			
			// Direction is reduced to 1 or -1, and 0 is treated like -1.
			int dirMultiplier = (direction > 0) ? 1 : -1;
						
			// prepareItem runs before animateItem receives the 300 ms animator, and start runs
			// only after both.
			scrollAnimator.prepareItem(v, position, dirMultiplier);
			scrollAnimator.animateItem(v, position, dirMultiplier, animator);		
			
			animator.start();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {		
		updateVisibleItems(view, firstVisibleItem, visibleItemCount, totalItemCount);
		
		dispatchScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
		// A fling only sets the flag and leaves active as it was, so a fling that follows a touch
		// scroll keeps animating.
		switch(scrollState) {
			case OnScrollListener.SCROLL_STATE_FLING: {
				flinging = true;
				break;
			}
			case OnScrollListener.SCROLL_STATE_IDLE: {
				active = false;
				flinging = false;
				break;
			}
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
				active = true;
				flinging = false;
				break;
			}
		}
		
		dispatchScrollState(view, scrollState);
	}
}
