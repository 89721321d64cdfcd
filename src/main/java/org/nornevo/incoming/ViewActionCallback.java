/*
 * Callback that receives a view and a string parameter when an item action fires.
 */
package org.nornevo.incoming;

import android.view.View;

public interface ViewActionCallback {
	public void onItemAction(final View view, String param);
}
