/*
 * Picks a client icon for an image view from a capabilities string. The string is lower-cased and
 * tested by substring in a fixed order, and the first match wins. Caps that match no test get the
 * launcher icon. Null caps hide the view, and a null view is left alone.
 */
package org.nornevo.chatui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.nornevo.R;

public class ClientIconHelper {
	public static void setClientIcon(Activity activity, ImageView imageView, String caps) {
		if((caps != null) && (imageView != null)) {
			imageView.setVisibility(View.VISIBLE);
			if(caps.toLowerCase().contains("melodytalk.org/caps/bot") || caps.toLowerCase().contains("http://selvitia.cc/")) {
				imageView.setImageResource(R.drawable.client_aceim);
			} else if(caps.toLowerCase().contains("http://selvitia.org/caps_new")) {
				imageView.setImageResource(R.mipmap.ic_launcher2);
			} else if(caps.toLowerCase().contains("qip")) {
				imageView.setImageResource(R.drawable.client_qip);
			} else if(caps.toLowerCase().contains("www.google.com/xmpp/client/caps")) {
				imageView.setImageResource(R.drawable.client_talkonaut);
			}else {
				imageView.setImageResource(R.mipmap.ic_launcher2);
			}
		} else if(imageView != null) {
			imageView.setVisibility(View.GONE);
		}
	}
}
