/*
 * Collects MenuListItem entries in insertion order. On each show it builds a new platform
 * PopupMenu anchored to the given view, using each entry's list index as both the menu item id and
 * its order. A click turns that id back into the index and reports the index and the entry's
 * action id to the single listener, if one is set.
 */
package org.nornevo.common.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup menu shown beside a view; a pick reports the item's position and action id.
 */
public class MenuList {

    public interface MenuItemListener {
        void onActionSelected(MenuList source, int pos, int actionId);
    }

    private final Context context;
    private final List<MenuListItem> items = new ArrayList<MenuListItem>();
    private MenuItemListener listener;

    public MenuList(Context context) {
        this.context = context;
    }

    public void addItem(MenuListItem item) {
        items.add(item);
    }

    public MenuListItem getItem(int pos) {
        return items.get(pos);
    }

    public void setOnActionSelectedListener(MenuItemListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        for (int i = 0; i < items.size(); i++) {
            // Because the index is the item id, the click handler can look the entry up directly
            // with items.get.
            popup.getMenu().add(0, i, i, items.get(i).getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int pos = menuItem.getItemId();
                if (listener != null) {
                    listener.onActionSelected(MenuList.this, pos, items.get(pos).getActionId());
                }
                // Returning true marks the click as handled whether or not a listener is set.
                return true;
            }
        });
        popup.show();
    }
}
