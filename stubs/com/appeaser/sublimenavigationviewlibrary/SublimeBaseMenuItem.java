// Stand-in for SublimeNavigationView's SublimeBaseMenuItem (com.appeaser.sublimenavigationviewlibrary,
// not served): one entry of a drawer menu (id, title, checkable/checked).
package com.appeaser.sublimenavigationviewlibrary;

public class SublimeBaseMenuItem {

    private final int itemId;
    private final CharSequence title;
    private final boolean checkable;
    private boolean checked;

    public SublimeBaseMenuItem(int itemId, CharSequence title, boolean checkable) {
        this.itemId = itemId;
        this.title = title;
        this.checkable = checkable;
    }

    public int getItemId() {
        return itemId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public SublimeBaseMenuItem setChecked(boolean checked) {
        this.checked = checkable && checked;
        return this;
    }
}
