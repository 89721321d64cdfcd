package org.nornevo.android.kmal;

/**
 * One row of the status spinner: the status title and its icon resource.
 */
public class StatusItem {

	/**
	 * Both values are set once in the constructor and never change.
	 */
	private final String title;
	private final int iconRes;

	public StatusItem(String title, int iconRes) {
		this.title = title;
		this.iconRes = iconRes;
	}

	public String getTitle() {
		return title;
	}

	public int getIconRes() {
		return iconRes;
	}
}
