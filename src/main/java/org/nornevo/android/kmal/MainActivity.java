/*
 * Runs the main chat screen: a four-page tab pager (friends, private chats, public chats, rooms),
 * a toolbar status icon kept in step with the MelodyService connection, and menu actions that open
 * other screens and dialogs. Broadcast receivers and the event-dispatcher listener are added in
 * onResume and removed in onPause, so they exist only while the screen is resumed. Static fields
 * shared with ThreadWebviewRunnable (currentInstance, the pending-thread fields, webviewHandler,
 * currentHideRunnable) carry a timed web panel across pauses. A URL that arrives while paused is
 * parked and shown on the next resume for whatever time it has left. Room joins run in
 * JoinRoomTask, whose failure toast offers re-enter or reconnect through actionListener.
 */
package org.nornevo.android.kmal;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miravel.updatedialog.FABDialog;
import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import common.toast.ui.widget.overlay.OverlayToast;
import common.toast.ui.widget.overlay.ToastStyle;
import common.toast.ui.widget.overlay.util.ColorPalette;
import com.mursaat.extendedtextview.AnimatedGradientTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import config.ServerConfig;
import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.MemberAdapter.SerashUser.SerashUsers;
import org.nornevo.android.MemberAdapter.profail.ProfailActivitynew;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.kmal.vedio.LoginService;
import org.nornevo.android.room.RoomFragment;
import org.nornevo.android.room.RoomJoin;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.android.utils.CryptoUtils;
import org.nornevo.chatui.ClientInfo;
import org.nornevo.chatui.CrashHandler2;
import org.nornevo.chatui.Notifications;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.ui.adapters.ConversationAdapter;
import org.nornevo.contacts.RosterFragment;
import org.nornevo.chatlist2.ChatListFragment;
import org.nornevo.chatlist2.Contact;
import org.nornevo.chatlist2.ContactAdapter;
import org.nornevo.incoming.RoomOccupantListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Receives dispatcher events through onEvent only between onResume, which adds it as a listener,
 * and onPause, which removes it.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements ChatEventListener {
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Assigned at the end of the pending-thread handling in onResume and set to null in onPause. A
	 * non-null value therefore means a resumed instance exists, and ThreadWebviewRunnable uses it
	 * to choose between showing a URL now and parking it.
	 */
	public static MainActivity currentInstance;
	/**
	 * Set true when onResume shows a parked URL. ThreadWebviewRunnable clears it after hiding the
	 * old panel early, before it loads a replacement.
	 */
	static public boolean isWebviewShowing = false;
	static public boolean isWebviewVisible = false;
	static public boolean isQueueRunning = false;
	/**
	 * Must be true, together with isWebviewVisible and a non-null savedWebviewUrl, for
	 * restoreWebviewIfNeeded to show the panel again.
	 */
	static public boolean shouldRestoreOnResume = false;
	static public boolean isWebviewDisabled = false;
	/**
	 * hasPendingThread, pendingThreadUrl and pendingThreadExpireTime hold a URL that
	 * ThreadWebviewRunnable parked while no instance was resumed. onResume consumes them and
	 * resets them to false, null and 0.
	 */
	static public boolean hasPendingThread = false;
	static public String pendingThreadUrl = null;
	static public long pendingThreadExpireTime = 0;
	static public String savedWebviewUrl = null;
	/**
	 * Bound to the main looper, so hide runnables posted from any caller change the web panel's
	 * views on the UI thread.
	 */
	static public android.os.Handler webviewHandler = new android.os.Handler(
			android.os.Looper.getMainLooper());
	static public ArrayList<String> webviewQueue = new ArrayList<>();
	/**
	 * Absolute deadline in System.currentTimeMillis terms, not a duration. restoreWebviewIfNeeded
	 * subtracts the current time from it to get the delay still left.
	 */
	public static long webviewExpireTime = 0L;
	/**
	 * Snapshot of webviewExpireTime that onPause takes while a panel is showing.
	 */
	public static long savedExpireTime = 0L;
	private BroadcastReceiver connectionClosedReceiver;
	private BroadcastReceiver connectivityErrorReceiver;
	private BroadcastReceiver incomingCallReceiver;
	private OverlayToast notificationBar;
	private MelodyService melodyService;
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager viewPager;
	private BroadcastReceiver updateReceiver;
	private believe.cht.fadeintextview.TextView titleView;
	private believe.cht.fadeintextview.TextView secondTitleView;
	private android.support.v7.app.ActionBar actionBarSupport;
	private SharedPreferences preferences;
	TextView roomTabText;
	private WebView vipWebView;
	private TabLayout tabLayout;
	private AnimatedGradientTextView vipMessageView;
	/**
	 * The static view and menu references let the static helpers updateStatusIcon, showProgress
	 * and showErrorSnackbar reach the screen. Each stays null until onCreate or
	 * onCreateOptionsMenu assigns it, and the helpers check for that.
	 */
	private static MenuItem statusMenuItem;
	private static String currentMode;
	private static ProgressBar progressBar;
	private static LinearLayout radioTextLayout;
	private static CoordinatorLayout snackbarLayout;
	private static Toolbar toolbar;
	public static boolean isSearchVisible;
	/**
	 * Room of the most recent JoinRoomTask, assigned in onPostExecute whether the join succeeded
	 * or not. The re-enter dialog in actionListener joins this room again.
	 */
	private String selectedRoomJid = "";
	private String pendingRoomJid = "";
	public static String currentJid;
	public static String conferenceDomain;
	/**
	 * Drives the vertical slide between the two name views set up in onCreate. Values run from 1
	 * to 0.
	 */
	final ValueAnimator tickerAnimatorReverse = ValueAnimator.ofFloat(1, 0);
	/**
	 * Drives the horizontal ticker of the player-room text in onResume. Values run from 0 to 1.
	 */
	final ValueAnimator tickerAnimator = ValueAnimator.ofFloat(0, 1);
	/**
	 * Handles the button on the join-failure toast. The action id chooses the response: 1 rejoins
	 * pendingRoomJid with a stored nickname and password, 2 opens a nickname dialog and rejoins
	 * selectedRoomJid, and 3 asks the service to connect.
	 */
	private final OverlayToast.OnButtonClickListener actionListener = new OverlayToast.OnButtonClickListener() {
		@Override
		public void onClick(View view, int actionId) {

			if (actionId == 1) {
				SharedPreferences prefs = getSharedPreferences("com.MeloDyTalk.chatr",
						MODE_PRIVATE);
				// The default nickname is the local part of the current account, as returned by
				// getNameFromJid. A stored per-room nickname replaces it.
				String nickname = MainActivity.getNameFromJid(MelodyService.currentAccount);
				String password = "";
				Map<String, ?> prefsMap = prefs.getAll();
				// Keys are matched with contains, but the values are read by exact key. A key that
				// only contains the text makes getString fall back to an empty string.
				for (String prefName : prefsMap.keySet()) {
					if (prefName.contains("nick_" + pendingRoomJid)) {
						nickname = prefs.getString("nick_" + pendingRoomJid, "");
					}

					if (prefName.contains("password_" + pendingRoomJid)) {
						password = prefs.getString("password_" + pendingRoomJid, "");
					}

				}

				// With no stored entries the join uses the account name and an empty password.
				new JoinRoomTask(pendingRoomJid, nickname, password).execute();
			} else if (actionId == 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater inflater = getLayoutInflater();
				@SuppressLint("InflateParams") View view1 = inflater.inflate(
						R.layout.add_room_dialog,
						(ViewGroup) findViewById(R.id.bookmarks_dialog_linear));

				final EditText room_pass = (EditText) view1
						.findViewById(R.id.pass);

				final EditText room_jid = (EditText) view1
						.findViewById(R.id.room_name);

				final EditText room_nickname = (EditText) view1
						.findViewById(R.id.nick_name);

				final TextView title = (TextView) view1
						.findViewById(R.id.title);
				final CheckBox auto_join = (CheckBox) view1
						.findViewById(R.id.auto_join);

				// The dialog layout is shared with room creation, so the title is replaced here
				// and the unused fields are hidden below.
				title.setText(getString(R.string.Reentertheroom));

				// Nicknames are capped at 100 characters while typing.
				room_nickname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
				Button b = (Button) view1.findViewById(R.id.positive_button);
				Button c = (Button) view1.findViewById(R.id.close_button);
				builder.setView(view1);
				final AlertDialog dialog = builder.create();
				WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
				// The window animation is set on the dialog's attributes before show() so the
				// dialog opens with it.
				wlp.windowAnimations = R.style.DialogAnimation;
				// Only the nickname field stays visible, because the room is selectedRoomJid and
				// the password sent is always empty.
				room_pass.setVisibility(View.GONE);
				auto_join.setVisibility(View.GONE);
				room_jid.setVisibility(View.GONE);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// An empty nickname shows an error and leaves the dialog open.
						if (room_nickname.getText().toString().length() < 1) {
							room_nickname.setError("ادخلت اسم خاطئ");
							room_nickname.setHintTextColor(Color.parseColor("#110F10"));
						} else {
							dialog.cancel();
							// The join receives the typed nickname directly, so saving the
							// preference afterwards does not affect this attempt.
							new JoinRoomTask(selectedRoomJid, room_nickname.getText().toString(), "").execute();
							SharedPreferences prefs = getSharedPreferences(
									"com.MeloDyTalk.chatr", MODE_PRIVATE);
							Map<String, ?> prefsMap = prefs.getAll();
							for (String prefName : prefsMap.keySet()) {
								// The nickname is stored only when some preference key contains
								// "room_" plus the room JID. Otherwise the new nickname lasts for
								// this join only.
								if (prefName.contains("room_" + selectedRoomJid)) {

									SharedPreferences.Editor edit = prefs.edit();
									edit.putString("nick_" + selectedRoomJid, room_nickname.getText().toString());
									edit.apply();
								}
							}
						}
					}
				});
				c.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				dialog.show();
			} else if (actionId == 3) {
				// Shown only for the not-connected failure, where JoinRoomTask registers action id
				// 3.
				melodyService.connect();
			}


		}

	};

	private void logoutService() {
		// Logout is delegated to LoginService. Both the exit menu item and the account-removal
		// dialog call this first.
		LoginService.logout(this);
	}

	/**
	 * Must run after tabLayout.setupWithViewPager, because getTabAt(0..3) returns the tabs made
	 * from the adapter's four pages. With fewer pages getTabAt returns null and setCustomView
	 * throws.
	 */
	private void setupTabs() {

		// Tab 1 - الأصدقاء
		View tabView1 = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		TextView tabTitle1 = (TextView) tabView1.findViewById(R.id.tab);
		tabTitle1.setText("الأصدقاء");
		ImageView smallImage1 = (ImageView) tabView1.findViewById(R.id.imagez);
		smallImage1.setBackgroundResource(R.drawable.msg_contact);
		tabLayout.getTabAt(0).setCustomView(tabView1);

// Tab 2 - خاص
		View tabView2 = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		// Kept in a field so updateReceiver can rewrite this tab's unread count. The public tab's
		// count is set only here.
		roomTabText = (TextView) tabView2.findViewById(R.id.tab);
		// For example, private contacts with 3 and 2 unread messages give the label text followed
		// by "(5)".
		roomTabText.setText("خاص" + getPrivateUnread());
		ImageView smallImage2 = (ImageView) tabView2.findViewById(R.id.imagez);
		smallImage2.setBackgroundResource(R.drawable.chats);
		tabLayout.getTabAt(1).setCustomView(tabView2);

// Tab 3 - عام
		View tabView3 = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		TextView tabTitle3 = (TextView) tabView3.findViewById(R.id.tab);
		tabTitle3.setText("عام" + getConferenceUnread());
		ImageView smallImage3 = (ImageView) tabView3.findViewById(R.id.imagez);
		smallImage3.setBackgroundResource(R.drawable.ic_msg_newz);
		tabLayout.getTabAt(2).setCustomView(tabView3);

// Tab 4 - الغرف
		View tabView4 = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		TextView tabTitle4 = (TextView) tabView4.findViewById(R.id.tab);
		tabTitle4.setText("الغرف");
		ImageView smallImage4 = (ImageView) tabView4.findViewById(R.id.imagez);
		smallImage4.setBackgroundResource(R.drawable.m_add_room);
		tabLayout.getTabAt(3).setCustomView(tabView4);
	}

	public static void showProgress() {

		// Does nothing when called before onCreate has assigned progressBar.
		if (progressBar != null) {
			try {
				progressBar.setVisibility(View.VISIBLE);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Uses the service singleton and does nothing until both statusMenuItem (set in
	 * onCreateOptionsMenu) and progressBar (set in onCreate) exist. When connected, it re-reads
	 * the mode and status text from the default preferences, pushes the text to the service and
	 * broadcasts UPDATE, which updateReceiver also hears. When disconnected, it shows the "dnd"
	 * icon.
	 */
	public static void updateStatusIcon() {
		MelodyService melodyService = MelodyService.getInstance();
		if (statusMenuItem != null && progressBar != null) {
			if (melodyService.isConnected()) {
				SharedPreferences preff = PreferenceManager
						.getDefaultSharedPreferences(melodyService);
				currentMode = preff.getString("currentMode", "available");
				String customText = preff.getString("currentStatus",
						null);
				melodyService.setStatusText(customText);
				melodyService
						.sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
				// Only these five mode names switch the icon to "onn". Any other stored value
				// leaves the previous icon.
				if (currentMode.equals("available") || currentMode.equals("chat") || currentMode.equals("away") || currentMode.equals("xa") || currentMode.equals("dnd")) {
					statusMenuItem.setIcon(R.drawable.onn);
				}

				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				statusMenuItem.setIcon(R.drawable.dnd);
			}
		}
	}
	/**
	 * jid must be non-null. "alice@host/res" has no "conference", so it yields "alice". A
	 * conference JID with an empty resource yields its local part. Otherwise the fixed conference
	 * host plus "/" is replaced by "_", so an occupant "room@<that host>/bob" becomes "room_bob".
	 * A JID on another conference host is returned unchanged.
	 */
	public static String getNameFromJid(String jid) {
		String nickname;
		if (!jid.contains("conference")) {
			nickname = jid.split("\\@")[0];
		} else {
			if (jid.contains("conference")
					&& "".equals(StringUtils.parseResource(jid))) {
				nickname = jid.split("\\@")[0];

			} else {
				nickname = jid.replaceAll(
						"@conference.chatserver.example/", "_");
			}
		}
		return nickname;
	}


	private void setupViewPager(ViewPager pager) {
		// The order of addFragment calls fixes tab positions 0 to 3, which setupTabs,
		// viewPager.setCurrentItem(1) and the tab labels depend on.
		TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
		adapter.addFragment(new RosterFragment(), getString(R.string.friends_a));
		adapter.addFragment(new ChatListFragment(), getString(R.string.Chats_a));
		// This page title is never displayed, because setupTabs replaces every tab with a custom
		// view.
		adapter.addFragment(new org.nornevo.chatlist.ChatListFragment(), "kljmkl");
		adapter.addFragment(new RoomFragment(), getString(R.string.rooms_a));
		pager.setAdapter(adapter);
		// the four tabs stay alive: each hears its events (add room reaches the rooms tab) whichever tab shows
		pager.setOffscreenPageLimit(3);
	}

	public static void showErrorSnackbar(String errorMessage) {
		// A null message becomes empty text. Nothing is shown at all until onCreate has set
		// progressBar.
		if (errorMessage == null) errorMessage = "";
		if (progressBar != null) {
			if (statusMenuItem != null) {
				statusMenuItem.setIcon(R.drawable.dnd);
			}
			progressBar.setVisibility(View.GONE);
			// An indefinite snackbar stays on screen until its OK action is pressed. The action
			// then shows a short second snackbar.
			Snackbar snackbar = Snackbar
					.make(MainActivity.snackbarLayout, errorMessage, Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(R.string.ok_a, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Snackbar snackbar1x = Snackbar.make(MainActivity.snackbarLayout, "SelviTia", Snackbar.LENGTH_SHORT);
					snackbar1x.show();
				}
			});
			snackbar.setActionTextColor(Color.RED);
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.YELLOW);
			snackbar.show();
		}
	}

	/**
	 * The single outstanding hide task for the web panel. It is kept static so that a restore in
	 * onResume or a new URL in ThreadWebviewRunnable can cancel it with removeCallbacks before
	 * posting another. Running it hides the panel.
	 */
	static public Runnable currentHideRunnable = null;

	/**
	 * Called as the last step of onResume. If a URL arrived 8000 ms into a 20000 ms window, the
	 * panel is shown again and hidden after the remaining 12000 ms. When the deadline has passed,
	 * it returns and leaves the flags as they are.
	 */
	private void restoreWebviewIfNeeded() {
		Log.d("MainActivity", "restoreWebviewIfNeeded called");

		if (!shouldRestoreOnResume) {
			return;
		}

		if (isWebviewVisible && savedWebviewUrl != null) {
			final WebView webviewAds = (WebView) findViewById(R.id.webview_ads);
			if (webviewAds != null) {
				// حساب الوقت المتبقي بناءً على webviewExpireTime
				long currentTime = System.currentTimeMillis();
				long remainingTime = MainActivity.webviewExpireTime - currentTime;

				Log.d("MainActivity", "Remaining time: " + remainingTime + " ms");

				// A zero or negative remainder means the deadline is already past.
				if (remainingTime <= 0) {
					Log.d("MainActivity", "WebView expired, not restoring");
					return;
				}

				// إعداد WebView
				webviewAds.setVisibility(View.VISIBLE);
				webviewAds.setBackgroundColor(Color.TRANSPARENT);
				webviewAds.getSettings().setJavaScriptEnabled(true);
				webviewAds.loadUrl(savedWebviewUrl);

				// إلغاء أي إخفاء سابق
				webviewHandler.removeCallbacks(currentHideRunnable);

				// إنشاء runnable جديد
				// بدء المؤقت بالوقت المتبقي
				currentHideRunnable = new Runnable() {
					@Override
					public void run() {
						if (webviewAds != null) {
							webviewAds.setVisibility(View.GONE);
						}
						CryptoUtils.majd24();
					}
				};

				// When onResume has just shown a parked URL, this second call cancels that hide
				// task and reposts an equivalent one, so only one hide task is ever pending.
				webviewHandler.postDelayed(currentHideRunnable, remainingTime);
				Log.d("MainActivity", "WebView restored with remaining time");

         }
		}
	}

	/**
	 * Copies every file in the "emotion" asset folder into smilesDir/default on a background
	 * thread. onCreate starts it only when neither marker file exists there. Any exception ends
	 * the loop silently and leaves the files copied so far.
	 */
	private class CopyAssetsTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				File file = new File(StoragePaths.smilesDir + "/default");
				// Creates the target folder and any missing parents before the first file is
				// written.
				file.mkdirs();
				AssetManager assetManager = getAssets();
				String[] files = assetManager.list("emotion");
				for (String filename : files) {
					InputStream in = assetManager.open("emotion/" + filename);
					int size = in.available();
					// The buffer is sized from available(), and the whole file is written back in
					// one call.
					byte[] buffer = new byte[size];
					in.read(buffer);
					in.close();
					FileOutputStream fout = new FileOutputStream(
							StoragePaths.smilesDir + "/default/" + filename);
					fout.write(buffer);
					fout.close();
				}
			} catch (Exception ex) {
			}
			// The result is ignored, because onPostExecute is empty.
			return 0;
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(Integer result) {

		}

	}

	/**
	 * Sums unread counts over all contacts, private and conference alike. updateReceiver uses the
	 * total for the launcher badge. A NullPointerException during the loop returns the sum reached
	 * so far.
	 */
	public static int getTotalUnread() {
		int unreadCount = 0;

		try {
			for (final Contact contact : AppRegistry.accountStore.contacts) if (contact.unreadCount > 0) {
				unreadCount += contact.unreadCount;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return unreadCount;
	}

	/**
	 * Sums the unread counts of contacts whose JID lacks the conference host and returns the sum
	 * wrapped in parentheses, for example "(0)" when none. Each contact with unread messages also
	 * sets conferenceDomain and calls ConversationAdapter.sleepUntilKeyValid before the check. A
	 * concurrent change to the contact list stops the loop and returns the partial count.
	 */
	public static String getPrivateUnread() {

		int privateunreadCount = 0;

		try {
			for (final Contact contact : AppRegistry.accountStore.contacts) {
				if (contact.unreadCount > 0) {

					boolean isPublic = contact.jid.contains("conference.chatserver.example");
					conferenceDomain = "conference.chatserver.example";
					ConversationAdapter.sleepUntilKeyValid();

					if (!isPublic) {
						privateunreadCount += contact.unreadCount;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return "(" + privateunreadCount + ")";
	}

	/**
	 * The complement of getPrivateUnread: the same loop counts only contacts whose JID contains
	 * the conference host. Every unread contact is therefore counted by exactly one of the two
	 * methods.
	 */
	public static String getConferenceUnread() {
		int conferenceunreadCount = 0;

		try {
			for (final Contact contact : AppRegistry.accountStore.contacts) if (contact.unreadCount > 0) {
				if (contact.jid.contains("conference.chatserver.example")) {

					conferenceunreadCount += contact.unreadCount;
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return "(" + conferenceunreadCount + ")";
	}

	/**
	 * Both handled ids hand their work to melodyService.post. Id 31 rebuilds the VIP banner. Id
	 * 466 passes the event bundle, which should carry a "url" string, to ThreadWebviewRunnable.
	 * Any other id is ignored.
	 */
	@Override
	public void onEvent(int id, String name, Bundle data, ChatDetailsInfo chatDetailsInfo) {
		switch (id) {
			case 31: {
				melodyService.post(new Runnable() {
					@Override
					public void run() {
						refreshVipMessage();
					}
				});
			}
			break;
			case 466: {
				melodyService.post(new ThreadWebviewRunnable(this, data));

			}
			break;
		}

	}

	/**
	 * An empty message shows an error and keeps the dialog open. Otherwise the text, capped at 100
	 * characters, goes to melodyService.sendSupportMessage and a toast confirms it.
	 */
	public void showContactDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		@SuppressLint("InflateParams") View view = inflater.inflate(
				R.layout.activity_contact_page,
				(ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));
		final EditText help_description_tv = (EditText) view
				.findViewById(R.id.help_description_tv);
		help_description_tv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		help_description_tv.setLineSpacing(2, 1);
		builder.setView(view);
		Button b = (Button) view.findViewById(R.id.help_description_button);
		final AlertDialog dialog = builder.create();
		final WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();

		wlp.windowAnimations = R.style.DialogAnimation;
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (help_description_tv.getText().toString().length() < 1) {
					help_description_tv.setError(getString(R.string.Iforgottowritethemessage));
					help_description_tv
							.setHintTextColor(Color.parseColor("#110F10"));
				} else {
					dialog.cancel();
					melodyService
							.sendSupportMessage(help_description_tv.getText().toString());
					Toast.makeText(activity,
							getString(R.string.Messagesentsuccessfully),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		dialog.show();
	}

	@Override

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// While the search header is visible, the first back press only hides it. The next back
		// press closes the screen.
		if (MainActivity.isSearchVisible) {
			MainActivity.isSearchVisible = false;
			ContactAdapter.headerLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The crash handler is installed before any other setup, so failures later in onCreate
		// reach it.
		super.onCreate(savedInstanceState);
		final MeloDyTalkApp app = (MeloDyTalkApp) getApplication();

		CrashHandler2 crashHandler = new CrashHandler2(this);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		SharedPreferences prefs = getSharedPreferences("com.MeloDyTalk.chatr",
				MODE_PRIVATE);

		if (savedInstanceState != null) {

			//Retrieve the previously saved data
			if (savedInstanceState.containsKey("ss.key.menu.1")) {
				SublimeMenu menuItemState = savedInstanceState.getParcelable("ss.key.menu.1");
			}

			if (savedInstanceState.containsKey("ss.key.menu.2")) {
				SublimeMenu menuItemState = savedInstanceState.getParcelable("ss.key.menu.2");
			}
		}
		// The service start is requested before the singleton is read. onResume and updateReceiver
		// read getInstance again.
		Intent serviceIntent = new Intent(this, MelodyService.class);
		startService(serviceIntent);
		melodyService = MelodyService.getInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Must come before every findViewById below, because the views exist only after the layout
		// is inflated.
		setContentView(R.layout.activity_main);

		vipMessageView = (AnimatedGradientTextView) findViewById(R.id.vipmsg);
		vipWebView = (TouchyWebView) findViewById(R.id.vip);
		vipMessageView.setVisibility(View.GONE);
		vipWebView.setVisibility(View.GONE);
		vipWebView.setBackgroundColor(Color.TRANSPARENT);


		progressBar = (ProgressBar) findViewById(R.id.progressBar1x1);

		radioTextLayout = (LinearLayout) findViewById(R.id.radiotext);
		titleView = (believe.cht.fadeintextview.TextView) findViewById(R.id.action_bar_title_3);
		secondTitleView = (believe.cht.fadeintextview.TextView) findViewById(R.id.second);
		// Tints the spinner with a fixed ARGB colour and hides it until a status update shows it.
		progressBar.getIndeterminateDrawable().setColorFilter(0xFFF96332, PorterDuff.Mode.SRC_IN);
		progressBar.setVisibility(View.GONE);

		snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
		// Set a Toolbar to act as the ActionBar for this Activity window.
		Toolbar tollbar_gochat = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tollbar_gochat);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		actionBarSupport = getSupportActionBar();
		actionBarSupport.setDisplayHomeAsUpEnabled(false);
		// The built-in title is hidden, because the layout supplies its own title views.
		actionBarSupport.setDisplayShowTitleEnabled(false);
		final TextView nameView = (TextView) findViewById(R.id.namez);
		final TextView nameXView = (TextView) findViewById(R.id.namex);
		tickerAnimatorReverse.setRepeatCount(ValueAnimator.INFINITE);
		tickerAnimatorReverse.setInterpolator(new LinearInterpolator());
		tickerAnimatorReverse.setDuration(3000);
		tickerAnimatorReverse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// With value 0.5 and a view height of 40, nameView moves down 20 and nameXView
				// sits at -20, so the two views swap places over each 3000 ms cycle.
				float value = (Float) animation.getAnimatedValue();
				float height = nameView.getHeight();
				float translationX = value * height;
				nameView.setTranslationY(translationX);
				nameXView.setTranslationY(translationX - height);
			}
		});

		viewPager = (ViewPager) findViewById(R.id.viewpagerx);

		setupViewPager(viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabsx);

		// Opens on the private-chats page. setupWithViewPager below keeps the tab selection in
		// step with this page.
		viewPager.setCurrentItem(1);
		tabLayout.setSelectedTabIndicatorHeight(4);
		// Creates one tab per adapter page. setupTabs depends on this and must run after it.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setSelectedTabIndicatorColor(0xFFFFFCFA);


		File home2 = new File(StoragePaths.smilesDir + "/default/table.xml");
		File home = new File(StoragePaths.smilesDir + "/default/icondef.xml");

		// The assets are copied only when neither marker file exists. Either file alone skips the
		// copy.
		if (!(home2.exists() || home.exists())) {
			new CopyAssetsTask().execute();

		}

		setupTabs();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar_gochat if it is present.
		getMenuInflater().inflate(R.menu.menu_toolbar2, menu);
		// Stores the status item statically so that updateStatusIcon and the disconnect button can
		// change its icon later. The admin item is always made visible.
		MenuItem menuItem = menu.findItem(R.id.action_searchv);
		SearchView searchView = (SearchView) menuItem.getActionView();
		statusMenuItem = menu.findItem(R.id.statuszx);
		MenuItem adminMenuItem = menu.findItem(R.id.admin);
		// Element 0 is the part before '@', or the whole account when there is no '@'.
		String[] numero = MelodyService.currentAccount.split("\\@");
		adminMenuItem.setVisible(true);
		if (melodyService.isConnected()) {
			String savedGocahtAdmin = preferences.getString("some_key", "");
			// The account name is written only once, the first time the menu is built while
			// connected.
			if (savedGocahtAdmin.equals("")) {
				preferences.edit()
						.putString("some_key", numero[0]).apply();

			}


			// Mirrors updateStatusIcon, except that progressBar is not null-checked here.
			SharedPreferences preff = PreferenceManager
					.getDefaultSharedPreferences(melodyService);
			currentMode = preff.getString("currentMode", "available");
			String customText = preff.getString("currentStatus",
					null);
			melodyService.setStatusText(customText);
			melodyService
					.sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
			if (currentMode.equals("available") || currentMode.equals("chat") || currentMode.equals("away") || currentMode.equals("xa") || currentMode.equals("dnd")) {
				statusMenuItem.setIcon(R.drawable.onn);
			}

			progressBar.setVisibility(View.GONE);
		} else {
			statusMenuItem.setIcon(R.drawable.dnd);
		}


		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(final String query) {
					// Filtering runs through the service's post. The roster and chat-list adapters
					// must already exist, because their static references are used without a
					// check.
					melodyService.post(new Runnable() {
						@Override
						public void run() {
							RosterFragment.adapter.getFilter().filter(query);
							// When the room list has no adapter yet, event 7 is dispatched with an
							// empty bundle instead of filtering.
							if (RoomFragment.roomAdapter != null && query != null) {
								RoomFragment.roomAdapter.setFilter(query);
							} else {
								Bundle bundle = new Bundle();
								AppRegistry.eventDispatcher.dispatch(7, "", bundle, null);
							}
							ChatListFragment.adapter.filter(query);


						}
					});

					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing unhandled, so lists are filtered only on
					// submit.
					return false;
				}
			});
		}


		return true;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent activityIntent = null;
		// Cases that assign activityIntent are started once after the switch. The other cases act
		// directly. Unknown ids return false so the framework can handle them.
		switch (id) {

			case R.id.home:
				finish();
				break;
			case R.id.prefs:

				Intent intentp = new Intent(this, Preferences.class);
				startActivityForResult(intentp, 3);
				break;
			case R.id.frinds_search:

				Intent intentf = new Intent(this, SerashUsers.class);
				startActivityForResult(intentf, 5);

				break;
			case R.id.add:
				RosterFragment.showAddDialog(this, null);
				break;


			case R.id.mProfile:
				activityIntent = new Intent(this, ProfailActivitynew.class);
				break;

			case R.id.add_rooms:
				RoomDialog.showAddRoomDialog(this);
				break;

			case R.id.exit:
				// Logs out and clears notifications but leaves this screen open. Stored messages
				// are deleted only when the DeleteHistory preference is true.
				logoutService();
				if (preferences.getBoolean("DeleteHistory" , false)) {
					getContentResolver().delete(MelodyProvider.MESSAGES_URI,
							null, null);

				}
				Notifications.cancelAllNotifications(this);
				break;

			case R.id.shari:
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, "مرحبا انا استخدم برنامج الدردشة \n"
						+ "يمكنك تحميله وتجربته بنفسك ماذا تنتظر!\n" + "https://play.google.com/store/apps/details?id=org.nornevo");
				activityIntent = Intent.createChooser(shareIntent, "مشاركة التطبيق ");
				break;

			case R.id.accounts:
				// The later setPositiveButton and setNegativeButton calls replace the earlier
				// ones, so the listeners below are the ones that run.
				new AlertDialog.Builder(this)
						.setTitle("تسجيل الخروج")
						.setMessage(" هل انت متاكد من تسجيل الخروج")
						.setPositiveButton("خروج", null)
						.setNegativeButton(getString(R.string.cancel_a), null)
						.setPositiveButton("خروج",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// Order: log out, disconnect, delete all account rows,
										// then open rxsem. If this screen resumes later, onResume
										// finds no enabled account and shuts the app down.
										logoutService();
										melodyService.disconnect();
										getContentResolver().delete(MelodyProvider.ACCOUNTS_URI,
												null, null);
										Intent registerIntent = new Intent(
												MainActivity.this,
												rxsem.class);
										startActivity(registerIntent);
										overridePendingTransition(R.anim.pull_in_left,
												R.anim.push_out_right);

									}
								})
						.setNegativeButton(getString(R.string.cancel_a),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {

									}
								})

						.show();
				break;


			case R.id.help:
				activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gruveo.com/help"));

				break;

			// This item and msgsendvip open the same form with identical extras except the "node"
			// value.
			case R.id.msgsendz:
				activityIntent = new Intent(this, DataFormActivity.class);
				activityIntent.putExtra("account", MelodyService.currentAccount);
				activityIntent.putExtra("comndx", true);
				activityIntent.putExtra("jid", ServerConfig.jid);
				activityIntent.putExtra("name", "اعلان خاص");
				activityIntent.putExtra("node", "http://jabber.org/protocol/admin#msg-users");
				break;

			case R.id.msgsendvip:
				activityIntent = new Intent(this, DataFormActivity.class);
				activityIntent.putExtra("account", MelodyService.currentAccount);
				activityIntent.putExtra("comndx", true);
				activityIntent.putExtra("jid", ServerConfig.jid);
				activityIntent.putExtra("name", "اعلان خاص");
				activityIntent.putExtra("node", "http://jabber.org/protocol/admin#vipmsg");
				break;

			case R.id.admin:
				activityIntent = new Intent(this, SDiscovery.class);
				break;

			case R.id.statuszx:
				// When disconnected, the dialog offers to connect. When connected, the other
				// dialog offers to disconnect and sets the offline icon itself, because no status
				// update follows.
				if (!melodyService.isConnected()) {
					android.support.v7.app.AlertDialog.Builder builder_statuscustom = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					LayoutInflater inflater_statuscustom = getLayoutInflater();
					View statusDialogView = inflater_statuscustom
							.inflate(R.layout.alertdialog_custom_view, null);
					builder_statuscustom.setView(statusDialogView);
					Button b = (Button) statusDialogView
							.findViewById(R.id.positive_button);
					Button c = (Button) statusDialogView
							.findViewById(R.id.close_button);
					final android.support.v7.app.AlertDialog dialog = builder_statuscustom.create();
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
							melodyService.connect();
						}
					});
					c.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							dialog.cancel();
						}
					});
					dialog.show();


				} else {

					android.support.v7.app.AlertDialog.Builder builder_statuscustom = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					LayoutInflater inflater_statuscustom = getLayoutInflater();
					View statusDialogView = inflater_statuscustom
							.inflate(R.layout.alertdialog_custom_cancel, null);

					builder_statuscustom.setView(statusDialogView);
					Button b = (Button) statusDialogView
							.findViewById(R.id.positive_button);
					Button c = (Button) statusDialogView
							.findViewById(R.id.close_button);
					final android.support.v7.app.AlertDialog dialog = builder_statuscustom.create();
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {


							dialog.cancel();
							melodyService.disconnect();
							statusMenuItem.setIcon(R.drawable.status_ofline);
						}
					});
					c.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							dialog.cancel();
						}
					});
					dialog.show();

				}
				break;

			case R.id.mtgr:
				Intent intentm = new Intent(this, service.class);
				startActivityForResult(intentm, 10);
				break;
			case R.id.support:
				showContactDialog(MainActivity.this);
				break;
			default:
				return false;
		}
		// Only the profile, share, help, message-form and admin cases reach this line with an
		// intent.
		if (activityIntent != null)
			startActivity(activityIntent);
		return true;
	}


	@Override
	public void onPause() {
		// Save webview state
		if (isWebviewShowing) {
			savedExpireTime = webviewExpireTime;
			Log.d("MainActivity", "Saving expire time: " + webviewExpireTime);
		}
		super.onPause();
		// From here on, ThreadWebviewRunnable parks incoming URLs instead of showing them.
		currentInstance = null;
		Log.d("MainActivity", "MainActivity paused - cleared currentInstance");
		AppRegistry.eventDispatcher.removeListener(this);
		// Each of these receivers was registered in onResume. Unregistering one that was never
		// registered throws IllegalArgumentException, so the two methods must stay paired. One
		// call removes updateReceiver from all three of its filters.
		unregisterReceiver(connectionClosedReceiver);
		unregisterReceiver(incomingCallReceiver);
		unregisterReceiver(connectivityErrorReceiver);
		unregisterReceiver(updateReceiver);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	@Override
	public void onResume() {
		FABDialog.show(this);
		super.onResume();

		// التحقق من وجود webview معلق
		if (hasPendingThread && pendingThreadUrl != null) {
			long currentTime = System.currentTimeMillis();
			long timeLeft = pendingThreadExpireTime - currentTime;

			if (timeLeft > 0) {
				Log.d("MainActivity", "Displaying pending thread with remaining time: " + timeLeft);

				final WebView webview = (WebView) findViewById(R.id.webview_ads);
				if (webview != null) {
					webview.setVisibility(View.VISIBLE);
					webview.setBackgroundColor(Color.TRANSPARENT);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.loadUrl(pendingThreadUrl);



					// Copies the parked state into the live fields so restoreWebviewIfNeeded,
					// called at the end of onResume, and later resumes treat the panel as showing.
					savedWebviewUrl = pendingThreadUrl;
					webviewExpireTime = pendingThreadExpireTime; // Set expire time
					isWebviewVisible = true;
					isWebviewShowing = true;
					shouldRestoreOnResume = true;

					currentHideRunnable = new Runnable() {
						@Override
						public void run() {
							if (webview != null) {
								webview.setVisibility(View.GONE);
							}
							CryptoUtils.majd24();
						}
					};

					webviewHandler.postDelayed(currentHideRunnable, timeLeft);

					// مسح المؤقت
					hasPendingThread = false;
					pendingThreadUrl = null;
					pendingThreadExpireTime = 0;
				}
			} else {
				// انتهى الوقت، نمسح البيانات
				hasPendingThread = false;
				pendingThreadUrl = null;
				pendingThreadExpireTime = 0;
			}
		}



		// Set after the parked URL is handled. A URL that arrives from now on is shown directly.
		currentInstance = this;
		AppRegistry.eventDispatcher.addListener(this, 1750);
		refreshVipMessage();
		try {
			// An OutOfMemoryError while loading the background image is caught so the screen still
			// resumes.
			getWindow().setBackgroundDrawableResource(R.drawable.background_hd);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// The ticker runs when the player room name has at least two characters. titleView moves
		// right by value times its width while secondTitleView trails one width behind, so the two
		// copies form a continuous 9000 ms loop. Each resume adds another update listener to the
		// same animator.
		if (MelodyService.playerRoom.length() >= 2) {
			radioTextLayout.setVisibility(View.VISIBLE);
			tickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
			tickerAnimator.setInterpolator(new LinearInterpolator());
			tickerAnimator.setDuration(9000);
			tickerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					float height = titleView.getWidth();
					float translationX = value * height;

					titleView.setTranslationX(translationX);
					secondTitleView.setTranslationX(translationX - height);
				}
			});

			tickerAnimator.start();
			secondTitleView.setText(" مشغل الأغاني يعمل حاليا في  غرفة " + MelodyService.playerRoom);
			titleView.setText(" مشغل الأغاني يعمل حاليا في  غرفة " + MelodyService.playerRoom);
		} else {
			radioTextLayout.setVisibility(View.GONE);

		}


		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		// With no enabled account, or no cursor, the service is stopped and the process exits
		// before anything below runs.
		Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
		if (cursor == null || cursor.getCount() < 1) {
			if (cursor != null) {
				cursor.close();
			}
			Notifications.cancelAllNotifications(this);
			stopService(new Intent(this, MelodyService.class));
			finish();
			System.exit(0);
		}
		cursor.close();

		// A presence saved while the service could not send it is sent once here, and the flag is
		// cleared first.
		if (melodyService.presencePending) {
			melodyService.presencePending = false;
			melodyService.setStatus(MelodyService.currentAccount, melodyService.savedPresence
					.getStatus(), melodyService.savedPresence.getMode()
					.name(), 0);
		}
		// The colours come from preferences, with fixed RGB defaults when they are unset.
		int defValSecondTabLayout = Color.rgb(88, 144, 197);
		int defSecondTabLayout = preferences.getInt("tollb_gochat",
				defValSecondTabLayout);

		int defValFirstTabLayout = Color.rgb(88, 144, 197);
		int defValstatusBar = Color.rgb(69, 124, 175);
		int defstatusBar = preferences.getInt("tollb_timexd_gochat",
				defValstatusBar);

		int defFirstTabLayout = preferences.getInt("taplyot_gochat",
				defValFirstTabLayout);
		toolbar.setBackgroundColor(defSecondTabLayout);
		tabLayout.setBackgroundColor(defFirstTabLayout);


		int defValColor = Color.WHITE;
		int selectedColor = preferences.getInt("tollb_text_gochat",
				defValColor);


		toolbar.setTitleTextColor(selectedColor);
		tabLayout.setTabTextColors(ColorStateList.valueOf(selectedColor));

		// Status-bar colouring needs API 21 or later. Older versions keep the system colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(defstatusBar);

		}


		// Expects an "error" string extra. A broadcast without extras makes getExtras() return
		// null.
		connectivityErrorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				Snackbar snackbar = Snackbar
						.make(snackbarLayout, intent.getExtras().getString("error"), Snackbar.LENGTH_LONG);
				snackbar.setAction("Action", null);
				snackbar.show();
			}

		};

		connectionClosedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				showErrorSnackbar(intent.getStringExtra("msg"));
			}

		};

		// Refreshes the private tab's count and the launcher badge. The badge is removed when the
		// total is zero.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {

				melodyService = MelodyService.getInstance();
				roomTabText.setText("خاص" + getPrivateUnread());

				try {
					if (MainActivity.getTotalUnread() > 0) {
						me.leolin.shortcutbadger.ShortcutBadger.applyCount(MainActivity.this,  MainActivity.getTotalUnread());

					} else {
						me.leolin.shortcutbadger.ShortcutBadger.removeCount(MainActivity.this);
					}

				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}
			}

		};

		incomingCallReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {

			}

		};

		// One receiver is registered under three filters, so UPDATE, NEW_MESSAGE and
		// PRESENCE_CHANGED all refresh the counts.
		registerReceiver(updateReceiver,
				new IntentFilter("com.go3chat.android.UPDATE"));
		registerReceiver(updateReceiver,
				new IntentFilter("com.go3chat.android.NEW_MESSAGE"));
		registerReceiver(updateReceiver,
				new IntentFilter("com.go3chat.android.PRESENCE_CHANGED"));

		registerReceiver(connectivityErrorReceiver,
				new IntentFilter("com.go3chat.android.ERROR"));

		registerReceiver(connectionClosedReceiver,
				new IntentFilter("com.go3chat.android.CONNECTION_CLOSED"));
		registerReceiver(incomingCallReceiver,
				new IntentFilter("com.go3chat.android.INCOMING_CALL"));

		melodyService = MelodyService.getInstance();

		melodyService.setActiveChat("me");

		if (melodyService != null) {
			// The null check comes after setActiveChat, which has already used the reference.
			melodyService.refresh();
		}
		MainActivity.updateStatusIcon();

		final Bundle bundle = new Bundle();
		bundle.putString("jid", "");
		// An empty jid in event 266 is dispatched to the other listeners on every resume.
		AppRegistry.eventDispatcher.dispatch(266, "CONTACT_UPDATED", bundle, null);

		// Restore webview if needed
		restoreWebviewIfNeeded();

	}

	/**
	 * Runs through the service's post. A message of at least two characters shows the banner. A
	 * shorter or empty message hides it and re-arms the sound. The invitation sound plays only
	 * once per message, because vipSoundPlayed stays true until the message is cleared.
	 */
	public void refreshVipMessage() {
		melodyService.post(new Runnable() {
			@Override
			public void run() {

				if (MelodyService.vipMessage.length() >= 2) {
					if (mediaPlayer == null) { // one player for the screen, however often the message is refreshed
						mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.invitation);
					}
					if (!MelodyService.vipSoundPlayed) {

						mediaPlayer.start();

					}
					MelodyService.vipSoundPlayed = true;
					vipMessageView.setVisibility(View.VISIBLE);
					vipWebView.setVisibility(View.VISIBLE);

					// The message is placed directly into the marquee HTML, so any markup it
					// contains is rendered.
					String my_string = "<html>\n" +
							"<div style=' color:#FFF; border:#23D456 solid thin; border-radius: 12px; font-weight:bold'>\n" +
							"\n" +
							" <marquee behavior='scroll' direction='right' scrollamount=5>" + MelodyService.vipMessage + "</marquee>\n" +
							" \n" +
							" </div>\n" +
							" \n" +
							" </html>";

					// loadData with the "base64" encoding decodes this string, so characters such
					// as '#' and '%' in the HTML do not need URL escaping.
					String encoded = Base64.encodeToString(my_string.getBytes(), Base64.NO_PADDING);

					vipWebView.loadData(encoded,
							"text/html; charset=UTF-8", "base64");
					checkPlayback();
				} else {
					vipMessageView.setVisibility(View.GONE);
					vipWebView.setVisibility(View.GONE);

					MelodyService.vipSoundPlayed = false;
				}
			}
		});
	}

	/**
	 * Created on the first banner with a message and reused by every later refresh.
	 */
	MediaPlayer mediaPlayer;

	/**
	 * Requires mediaPlayer to be non-null. refreshVipMessage creates it before calling this
	 * method.
	 */
	public void checkPlayback() {
		boolean isPlaying = mediaPlayer.isPlaying();
	}

	/**
	 * onPreExecute shows a progress toast. doInBackground joins the room and returns null on
	 * success or a message to show. onPostExecute then opens the room chat or shows a failure
	 * toast whose button leads back to actionListener.
	 */
	public class JoinRoomTask extends AsyncTask<Void, Void, String> {

		private String roomJid;
		private String nickName = "";
		private String roomPassword;

		public JoinRoomTask(final String roomJid, String nick, String password) {
			this.roomJid = roomJid;
			this.nickName = nick;
			this.roomPassword = password;


		}

		@Override
		protected String doInBackground(Void... params) {

			String account = MelodyService.currentAccount;
			final XMPPConnection connection = melodyService
					.getConnection(account);
			// Without a connection, no room state is changed and the not-connected message is
			// returned.
			if (connection != null) {
				// Drop any earlier chat object kept for this room.

				while (melodyService.getMultiUserChats(
						account).containsKey(roomJid)) {
					// Removes any chat object already kept for the room, so the map holds only the
					// new one.
					melodyService.getMultiUserChats(
							account).remove(roomJid);
				}
				final DiscussionHistory history = new DiscussionHistory();
				// Zero stanzas means no earlier room messages are replayed on join.
				history.setMaxStanzas(0);
				final MultiUserChat muc = new MultiUserChat(connection,
						roomJid);
				muc.addParticipantStatusListener(new RoomOccupantListener(
						account, roomJid));
				// The chat object is registered before the join, so it stays in the map even if
				// the join throws.
				melodyService.getMultiUserChats(account).put(
						roomJid, muc);

				final Presence presence = new Presence(Presence.Type.available);
				presence.setStatus(preferences.getString(
						"currentStatus", ""));
				// The stored mode must match a Presence.Mode constant name such as available or
				// away. valueOf throws for any other value.
				Presence.Mode mode = Presence.Mode
						.valueOf(preferences
								.getString("currentMode",
										"available"));
				presence.setMode(mode);
				try {


					// The join waits up to 10000 ms for the room's reply.
					RoomJoin.join(muc, nickName,
							roomPassword, history,
							10000L, presence, preferences);
				} catch (Exception e) {

					// Error text containing "400" maps to the invalid-name message, and text
					// containing "999" maps to the name-taken message. Any other error returns its
					// raw text.
					if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
						return getString(R.string.Yournameisnotvalidforlogin);
					} else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {
						return getString(R.string.Thisnameisintheroom);
					}

					return e.getLocalizedMessage();
				}
				// An existing joined-room entry is kept, with its original nickname and password.
				if (!melodyService.getJoinedRooms(account).containsKey(roomJid)) {
					final ClientInfo bookmarkInfo = new ClientInfo(roomJid,
							nickName, roomPassword);
					melodyService.getJoinedRooms(account)
							.put(roomJid, bookmarkInfo);
				}
			} else {

				return getString(R.string.notconnectedtotheprogram);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			selectedRoomJid = roomJid;

			// Dismisses the progress toast from onPreExecute before a result toast replaces it.
			if (notificationBar != null) {
				notificationBar.dismiss();
			}


			if (result != null) {


				// The not-connected failure gets action id 3 (reconnect) for 8500 ms. Every other
				// failure gets action id 2 (re-enter with a new nickname) for 2750 ms.
				if (result.contains(getString(R.string.notconnectedtotheprogram))) {

					notificationBar = OverlayToast.create(MainActivity.this, new ToastStyle(), ToastStyle.TYPE_BUTTON);
					notificationBar.setIconResource(R.drawable.icon_msg);
					notificationBar.setTextColor(Color.WHITE);
					notificationBar.setOnButtonClickListener("good_tag_name", 3, actionListener);
					notificationBar.setButtonText(getString(R.string.Contacttheprogram));
					notificationBar.setIconResource(R.drawable.ic_undo);
					notificationBar.setTextColor(Color.BLUE);
					notificationBar.setText(result);
					notificationBar.setDuration(8500);
					notificationBar.setFrame(ToastStyle.FRAME_KITKAT);
					notificationBar.setColor(ColorPalette.fromHex("F44336"));
					notificationBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
					notificationBar.show();


				} else {
					notificationBar = OverlayToast.create(MainActivity.this, new ToastStyle(), ToastStyle.TYPE_BUTTON);
					notificationBar.setIconResource(R.drawable.icon_msg);
					notificationBar.setTextColor(Color.WHITE);
					notificationBar.setOnButtonClickListener("good_tag_name", 2, actionListener);
					notificationBar.setButtonText(getString(R.string.Re_enter));
					notificationBar.setIconResource(R.drawable.ic_undo);
					notificationBar.setTextColor(Color.BLUE);
					notificationBar.setText(result);
					notificationBar.setDuration(2750);
					notificationBar.setFrame(ToastStyle.FRAME_KITKAT);
					notificationBar.setColor(ColorPalette.fromHex("F44336"));
					notificationBar.setAnimations(ToastStyle.ANIMATIONS_SCALE);
					notificationBar.show();

				}
			} else {


				// On success, opens the chat screen for the joined room.
				final Intent intent = new Intent(MainActivity.this,
						ActivityChatDetails.class);
				intent.putExtra("account", MelodyService.currentAccount);
				intent.putExtra("jid", roomJid);
				MainActivity.this.startActivity(intent);
			}


		}

		@Override
		protected void onPreExecute() {


			notificationBar = OverlayToast.create(MainActivity.this, new ToastStyle(), ToastStyle.TYPE_PROGRESS_CIRCLE);
			notificationBar.setIconResource(R.drawable.icon_msg);
			notificationBar.setTextColor(Color.WHITE);
			notificationBar.setText(getString(R.string.Joiningtheroom));
			notificationBar.setDuration(8500);
			notificationBar.setFrame(ToastStyle.FRAME_KITKAT);
			notificationBar.setColor(ColorPalette.fromHex("9E9E9E"));
			notificationBar.setAnimations(ToastStyle.ANIMATIONS_POP);
			notificationBar.show();


		}

	}

	/**
	 * Holds the fragments created in setupViewPager, and getItem returns those same instances.
	 * instantiateItem records the fragment the pager actually uses. After a restore, that can be a
	 * fragment the FragmentManager already holds rather than the one getItem supplies.
	 */
	class TabsAdapter extends FragmentPagerAdapter {

		SparseArray<android.support.v4.app.Fragment> registeredFragments = new SparseArray<>();
		private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
		private final List<String> pageTitles = new ArrayList<>();

		public TabsAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override

		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return pageTitles.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
			registeredFragments.append(position, fragment);
			return fragment;
		}

		/**
		 * Insertion order is the page position. Both lists grow together, so getPageTitle and
		 * getItem index the same page.
		 */
		public void addFragment(
				final android.support.v4.app.Fragment fragment, final String pageTitle) {
			fragments.add(fragment);
			pageTitles.add(pageTitle);
		}

		@Override
		public android.support.v4.app.Fragment getItem(final int position) {
			return fragments.get(position);
		}

	}

}
