// Stand-in for SublimeNavigationView (not served): a drawer list that shows a SublimeMenu's entries
// and reports clicks (checkable entries toggle and report CHECKED / UNCHECKED) to its listener.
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

        public View getView(int position, View convertView, ViewGroup parent) {
            SublimeBaseItemView row = convertView instanceof SublimeBaseItemView
                    ? (SublimeBaseItemView) convertView : new SublimeBaseItemView(getContext());
            SublimeBaseMenuItem item = menu.getItems().get(position);
            row.bind(item instanceof SublimeMenuItem ? (SublimeMenuItem) item
                    : new SublimeMenuItem(item.getItemId(), item.getTitle(), item.isCheckable()), null);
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
