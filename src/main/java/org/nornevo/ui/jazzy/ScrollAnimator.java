/*
 * Effect strategy: prepareItem sets a view's starting state, then animateItem configures the
 * animator that runs it.
 */
package org.nornevo.ui.jazzy;

import android.view.View;
import android.view.ViewPropertyAnimator;

public interface ScrollAnimator {
	public void prepareItem(View v, int position, int scrollDirection);
	public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator);
}
