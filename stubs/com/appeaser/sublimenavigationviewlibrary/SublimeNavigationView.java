// Stand-in for SublimeNavigationView (not served): a drawer list that shows a SublimeMenu's entries
// (checkable ones as the library's checkbox rows) and reports clicks (checkable entries toggle and report CHECKED / UNCHECKED) to its listener.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class SublimeNavigationView extends ListView {

    private SublimeMenu menu;
    private OnNavigationMenuEventListener listener;
    /** Checkbox rows get no extra tint. */
    private final ItemStyle checkboxStyle = new ItemStyle(null);

    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return menu.getItems().size();
        }

        public Object getItem(int position) {
            return menu.getItems().get(position);
        }

        public long getItemId(int position) {
            return menu.getItems().get(position).getItemId();
        }

        public int getViewTypeCount() {
            return 2;
        }

        /** Checkable entries are drawn as checkbox rows (SublimeCheckboxItemView), the rest as text rows. */
        public int getItemViewType(int position) {
            return menu.getItems().get(position).isCheckable() ? 1 : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SublimeBaseMenuItem item = menu.getItems().get(position);
            SublimeBaseItemView row = convertView instanceof SublimeBaseItemView ? (SublimeBaseItemView) convertView
                    : item.isCheckable() ? new SublimeCheckboxItemView(getContext()) : new SublimeBaseItemView(getContext());
            row.bind(item instanceof SublimeMenuItem ? (SublimeMenuItem) item
                    : new SublimeMenuItem(item.getItemId(), item.getTitle(), item.isCheckable()), checkboxStyle);
            return row;
        }
    };

    public SublimeNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMenu(new SublimeMenu());
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SublimeBaseMenuItem item = menu.getItems().get(position);
                OnNavigationMenuEventListener.Event event = OnNavigationMenuEventListener.Event.CLICKED;
                if (item.isCheckable()) {
                    item.setChecked(!item.isChecked());
                    event = item.isChecked() ? OnNavigationMenuEventListener.Event.CHECKED
                            : OnNavigationMenuEventListener.Event.UNCHECKED;
                    adapter.notifyDataSetChanged();
                }
                if (listener != null) listener.onNavigationMenuEvent(event, item);
            }
        });
    }

    public SublimeMenu getMenu() {
        return menu;
    }

    public void setMenu(SublimeMenu menu) {
        if (this.menu != null) this.menu.setOnChange(null);
        this.menu = menu;
        menu.setOnChange(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
    }

    public void setNavigationMenuEventListener(OnNavigationMenuEventListener listener) {
        this.listener = listener;
    }
}
