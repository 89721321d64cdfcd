// Stand-in for SublimeNavigationView's ItemStyle (not served): the tint of a drawer row's checkbox.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.res.ColorStateList;

public class ItemStyle {

    private final ColorStateList checkableItemTintList;

    public ItemStyle(ColorStateList checkableItemTintList) {
        this.checkableItemTintList = checkableItemTintList;
    }

    public ColorStateList getCheckableItemTintList() {
        return checkableItemTintList;
    }
}
