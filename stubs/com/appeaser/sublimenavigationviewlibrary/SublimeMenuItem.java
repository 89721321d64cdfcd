// Stand-in for SublimeNavigationView's SublimeMenuItem (not served): a text entry of a drawer menu.
package com.appeaser.sublimenavigationviewlibrary;

public class SublimeMenuItem extends SublimeBaseMenuItem {

    public SublimeMenuItem(int itemId, CharSequence title, boolean checkable) {
        super(itemId, title, checkable);
    }
}
