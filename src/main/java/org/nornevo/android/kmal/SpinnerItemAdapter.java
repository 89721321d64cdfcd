/*
 * Adapts a list of StatusItem objects to spinner rows, each showing the item's title and icon
 * resource in the custom_spinner_item layout.
 */
package org.nornevo.android.kmal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.nornevo.R;

public class SpinnerItemAdapter extends BaseAdapter {

	Context context;
	ArrayList<StatusItem> items;
	
	public SpinnerItemAdapter(Context context, ArrayList<StatusItem> items) {
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView index the list directly, and the
		// framework calls them only for positions below this count.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Returns 0 for every position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        
        // A new row is inflated only when no recycled view is offered. Passing false as
        // attachToRoot lets the spinner add the row itself.
        if (rowView == null) {
        	LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(R.layout.custom_spinner_item, parent, false);
        }
        
        StatusItem item = items.get(position);
        
        // Retrieve the TextView and set its content:
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        ImageView imgView = (ImageView) rowView.findViewById(R.id.imageView);
        txtTitle.setText(item.getTitle());
        imgView.setImageResource(item.getIconRes());
        
        return rowView;
	}

}
