// Stand-in for SublimeNavigationView's SublimeMenu (not served): the drawer's list of entries; it
// can be saved in a Bundle (Parcelable) with each entry's checked state.
package com.appeaser.sublimenavigationviewlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SublimeMenu implements Parcelable {

    private final List<SublimeBaseMenuItem> items = new ArrayList<SublimeBaseMenuItem>();
    private Runnable onChange;

    public SublimeMenu() {
    }

    public SublimeMenuItem add(int itemId, CharSequence title, boolean checkable) {
        SublimeMenuItem item = new SublimeMenuItem(itemId, title, checkable);
        items.add(item);
        if (onChange != null) onChange.run();
        return item;
    }

    /** Set by the view showing this menu, so that added entries show at once. */
    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    public List<SublimeBaseMenuItem> getItems() {
        return items;
    }

    public SublimeBaseMenuItem findItem(int itemId) {
        for (SublimeBaseMenuItem item : items) if (item.getItemId() == itemId) return item;
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (SublimeBaseMenuItem item : items) {
            dest.writeInt(item.getItemId());
            dest.writeString(String.valueOf(item.getTitle()));
            dest.writeInt(item.isCheckable() ? 1 : 0);
            dest.writeInt(item.isChecked() ? 1 : 0);
        }
    }

    public static final Creator<SublimeMenu> CREATOR = new Creator<SublimeMenu>() {
        public SublimeMenu createFromParcel(Parcel in) {
            SublimeMenu menu = new SublimeMenu();
            for (int n = in.readInt(); n > 0; n--) {
                SublimeMenuItem item = menu.add(in.readInt(), in.readString(), in.readInt() == 1);
                item.setChecked(in.readInt() == 1);
            }
            return menu;
        }

        public SublimeMenu[] newArray(int size) {
            return new SublimeMenu[size];
        }
    };
}
