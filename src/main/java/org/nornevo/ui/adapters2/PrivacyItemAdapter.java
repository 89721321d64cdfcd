/*
 * Shows Smack privacy items as rows. The constructor adds every item from the given list to the
 * adapter. getView renders each item as an allow or deny icon next to a line of text built from
 * its order, action, type and value. Row views are inflated once and then reused through a
 * ViewHolder kept in the view's tag.
 */
package org.nornevo.ui.adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.chatui.AvatarCache;
import org.nornevo.chatui.ThemeColors;

import org.jivesoftware.smack.packet.PrivacyItem;

public class PrivacyItemAdapter extends  ArrayAdapter<PrivacyItem> {

	private Context context;
	private AvatarCache avatarCache;
	private MelodyService mServiceContext;

	public PrivacyItemAdapter(Context context,
			List<PrivacyItem> objects) {
		super(context, R.id.item);
		this.context = context;

		mServiceContext = MelodyService.getInstance();
		// The avatar cache from the running service supplies the allow and deny bitmaps that
		// getView puts in each row.
		avatarCache = mServiceContext.getAvatarCache();

		for(PrivacyItem i : objects) {
			this.add(i);
		}

	}

	static class ViewHolder {
		protected TextView text;
		protected ImageView status;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PrivacyItem item = getItem(position);
		View view = null;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.selector, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.item);
			viewHolder.text.setTextColor(ThemeColors.offlineColor);
			
			viewHolder.status = (ImageView) view.findViewById(R.id.status);

			view.setTag(viewHolder);
		} else {
			view = convertView;
		}

		// The holder is read from the tag in both branches, so a recycled view keeps the child
		// views that were found when it was inflated.
		ViewHolder holder = (ViewHolder) view.getTag();

		StringBuilder text = new StringBuilder();
		
		// For order 3, a deny item of type jid with value a@b, the text reads "3. deny jid a@b". A
		// null type or value is left out, and the type is shown by its enum name.
		text.append(item.getOrder() + ". ");
		
		if(item.isAllow()) {
			holder.status.setImageBitmap(avatarCache.getAllowIcon());
			
			text.append("allow ");
		}
		else {
			holder.status.setImageBitmap(avatarCache.getDenyIcon());

			text.append("deny ");
			
		}
		if(item.getType() != null) {
			text.append(item.getType().name());
		}
		
		if(item.getValue() != null) {
			text.append(" " + item.getValue());
		}
		
		holder.text.setText(text.toString());		

		return view;
	}


}
