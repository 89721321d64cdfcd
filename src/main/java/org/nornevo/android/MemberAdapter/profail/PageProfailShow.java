/*
 * An Android screen that shows the profile of one XMPP user or chat-room occupant, named by the
 * "jid" extra of the launching intent. onCreate shows any cached avatar file at once. If the
 * service is connected, onCreate then starts background tasks that pull presence, client version
 * and vCard data and write the results into the views. Ordinary JIDs get VCardLoadTask,
 * VersionFetchTask and PresenceLoadTask together; room JIDs get a roster check and MucInfoTask,
 * which starts VCardLoadTask when it finishes. The tasks share the activity's view, vCard and
 * loading-drawable fields. The activity listens to AppRegistry.eventDispatcher between onCreate or
 * onResume and onPause, so events can start the sparkle overlay or send a subject message.
 */
package org.nornevo.android.MemberAdapter.profail;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.animator.TweenAnimator;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.util.UIUtil;
import com.daasuu.library.util.Util;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.DotRow;
import com.github.ybq.android.spinkit.style.Wave;
import common.toast.ui.widget.overlay.OverlayToast;
import common.toast.ui.widget.overlay.ToastStyle;
import com.hanks.htextview.rainbow.RainbowTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.nornevo.R;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.TouchyWebView;
import org.nornevo.android.mymenu.AvatarCropper;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.android.utils.CryptoUtils;
import org.nornevo.android.vrvbnm.CustomTextView;
import org.nornevo.android.vrvbnm.img;
import org.nornevo.chatui.AvatarCache;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.contacts.Contact;
import org.nornevo.incoming.IncomingMessageListener;
import org.nornevo.imageslider.FullScreenViewActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.Version;

/**
 * The activity is also a ChatEventListener, so dispatcher events reach onEvent while it is
 * registered. Several views and the service are held in static fields, so static code such as
 * sendSubjectMessage can reach them without an instance. Those fields keep the views of the most
 * recently created instance.
 */
public class PageProfailShow extends AppCompatActivity implements ChatEventListener {
    /**
     * Taken from the intent's "jid" extra. Every task queries the roster and connection with it,
     * and the avatar cache file name is built from it with each "/" replaced by "%".
     */
    private String profileJid;
    /**
     * Public and static, and disabled as soon as onCreate binds it. The click handler sets it
     * disabled again after every add attempt, whatever the outcome.
     */
    public static Button addFriendButton;
    /**
     * Stays hidden until startSparkleAnimation makes it visible and loads content into it.
     */
    private TouchyWebView webView;

    private ProgressBar progressBar;
    private ImageView statusIcon;
    private TextView nameView;

    /**
     * startSparkleAnimation checks this for null before writing the received name into it and
     * starting a pulsing fade.
     */
    public static CustomTextView tmyzNameView;
    /**
     * Carries friendLoading as its top compound drawable from onCreate. VCardLoadTask clears the
     * drawable, and so does PresenceLoadTask when the contact is offline.
     */
    public static TextView frindnumber;
    private TextView statusView, presenceView;
    /**
     * Hidden until a presence task shows them. They receive the resource text and the bare
     * address.
     */
    public static EditText resourceEdit, emailEdit;
    private TextView addressView, birthdayView, organizationView;
    private OverlayToast noticeBar;
    /**
     * Replaced with a fresh VCard at the start of each VCardLoadTask background run. The same
     * task's onPostExecute reads it, so a second concurrent load would overwrite the instance the
     * first one reads.
     */
    private VCard vCard;
    /**
     * Built once in the constructor and reused by every sparkle run. Each run fills it with a grid
     * of sprite emitters, and a timer thread empties it four seconds later.
     */
    private Container sparkleContainer;
    /**
     * Each DotRow is created and started in the onPreExecute of the task that later stops it.
     * VCardLoadTask owns the name, address, birthday and organization ones; VersionFetchTask owns
     * versionLoading.
     */
    private DotRow addressLoading, versionLoading, birthdayLoading, organizationLoading, nameLoading;
    /**
     * Set by the room-JID branch of onCreate and by the add-friend runnable. PresenceLoadTask
     * declares its own field of the same name, which hides this one inside that task.
     */
    private RosterEntry rosterEntry = null;
    /**
     * Static and assigned in onCreate. startSparkleAnimation attaches sparkleContainer to it and
     * starts and stops its tick loop.
     */
    private static FPSTextureView animationView;
    /**
     * Static singleton fetched in onCreate. sendSubjectMessage and the tasks use it, so they need
     * onCreate to have run at least once before they are called.
     */
    private static MelodyService service;

    private RainbowTextView rainbowName;
    private img photoView, badgeView;
    /**
     * Started by PresenceLoadTask.onPreExecute. It is stopped only when the presence label reads
     * as offline.
     */
    public static Wave friendLoading;

    /**
     * Filled from vCard.getAvatar() on the UI thread just before the runnable that writes the
     * cache file reads it. It stays null when the vCard has no photo.
     */
    private byte[] avatarBytes = null;

    /**
     * Only the third Container is kept. Holding sparkleContainer from construction means
     * startSparkleAnimation can add to it without a null check.
     */
    public PageProfailShow() {
        new Container();
        new Container();
        sparkleContainer = new Container();
    }

    @Override
    public void onEvent(int type,String data,Bundle params, ChatDetailsInfo chatDetailsInfo) {
        switch (type) {
            case 77:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startSparkleAnimation();
                }
                break;
            case 94:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // replaceAll treats its first argument as a regular expression, so the dots in
                    // the suffix match any character. For an ordinary address the result is the
                    // same as a literal replace.
                    String userjid = params.getString("Mail").replaceAll("@chatserver.example","");
                    sendSubjectMessage(userjid);
                }
                break;
        }
    }

    /**
     * Null or empty text returns without doing anything. Before Honeycomb the legacy text
     * clipboard is used. From Honeycomb on, a plain-text ClipData carrying a fixed label is set as
     * the primary clip.
     */
    public void copyToClipboard(String text, String label) {
        if (text != null && text.length() >= 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Your OTP", text);
                clipboard.setPrimaryClip(clip);
            }
            // The toast text is a numeric literal followed by the caller's label, and the toast is
            // anchored bottom-right with a 50 px offset from each edge.
            Toast toast = Toast.makeText(getApplicationContext(), "2131820717" + label, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
        }
    }

    /**
     * View click handler wired by id. Only R.id.copystatus is handled: it copies the current
     * status text, labelled with the localized status string. Any other id does nothing.
     */
    public void actionClick(final View view) {
        switch (view.getId()) {
            case R.id.copystatus:
                String code = statusView.getText().toString();
                copyToClipboard(code, getString(R.string.Status_text));
                break;
        }
    }

    /**
     * Calls finish() right after the default back handling, so pressing back always ends this
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Static and read only by the add-friend click. While it is null, a click does nothing.
     */
    public static String friendJid;

    /**
     * Binds views, registers the event listener, shows the cached or default avatar and wires the
     * photo and add-friend clicks. The network tasks start only when the service is connected and
     * the JID has more than one character; otherwise the screen keeps only the saved nickname and
     * the avatar.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        rainbowName = (RainbowTextView) findViewById(R.id.color_id_rainbow);
        // A large window background can fail to decode. Catching OutOfMemoryError here lets the
        // screen open without it instead of crashing.
        try {
            getWindow().setBackgroundDrawableResource(R.drawable.kmal);
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        }
        service = MelodyService.getInstance();
        animationView = (FPSTextureView) findViewById(R.id.animation_texture_view);
        PreferenceManager.getDefaultSharedPreferences(this);

        // Registered here and again in onResume, and removed in onPause. The 1500 argument is
        // passed to the dispatcher unchanged.
        AppRegistry.eventDispatcher.addListener(PageProfailShow.this, 1500);

        progressBar = (ProgressBar) findViewById(R.id.progresso);
        // A SpinKit Circle, tinted with the primary color, replaces the progress bar's default
        // indeterminate drawable. VCardLoadTask shows and hides the bar.
        Sprite progressBarDrawable = new Circle();
        progressBar.setIndeterminateDrawable(progressBarDrawable);
        progressBarDrawable.setColor(getResources().getColor(R.color.colorPrimary));

        Intent intent = getIntent();
        profileJid = intent.getStringExtra("jid");
        photoView = (img) findViewById(R.id.myphoto);
        nameView = (TextView) findViewById(R.id.myname);
        // The nickname saved under "room_prefs" is shown straight away when it is not empty.
        // VCardLoadTask later replaces it with the vCard nickname or a part of the JID.
        SharedPreferences settings = getSharedPreferences("room_prefs", MODE_PRIVATE);
        String nickname = settings.getString("saved_nickname", "");
        if(!nickname.isEmpty()){nameView.setText(nickname);}

        badgeView = (img) findViewById(R.id.kmalfm);
        frindnumber = (TextView) findViewById(R.id.frindnumber);
        webView = (TouchyWebView) findViewById(R.id.webkmal);

        MaterialRippleLayout rippleLayout = (MaterialRippleLayout) findViewById(R.id.ssddf);

        resourceEdit = (EditText) findViewById(R.id.profile1_resurse_tv);
        emailEdit = (EditText) findViewById(R.id.profile1_email_tv);
        tmyzNameView = (CustomTextView) findViewById(R.id.altmez);

        statusIcon = (ImageView) findViewById(R.id.statusivonx);

        ImageView mercivon = (ImageView) findViewById(R.id.merc);
        // Disabled until the room branch below decides whether to show it. The non-room branch
        // relabels it and keeps it disabled.
        addFriendButton = (Button) findViewById(R.id.addfrind);
        addFriendButton.setEnabled(false);

        // A white Wave with 50×100 bounds. Bounds must be set before setCompoundDrawables, which
        // draws a drawable at its own bounds.
        friendLoading = new Wave();
        friendLoading.setBounds(0, 0, 50, 100);
        friendLoading.setColor(getResources().getColor(R.color.white));
        frindnumber.setCompoundDrawables(null, friendLoading, null, null);

        // Room JIDs are recognised by the conference host substring. Any other JID gets the system
        // message plus three independent tasks. Room JIDs get a roster check and, when a resource
        // part is present, MucInfoTask.
        if (service.isConnected() && profileJid.length() > 1) {
            if (!profileJid.contains("@conference.chatserver.example")) {
                // Sent before the tasks start. The JID's local part goes out as the subject of a
                // fixed-body chat message to the system JID.
                sendMessageToJid();
                addFriendButton.setText(getString(R.string.frind));
                addFriendButton.setEnabled(false);
                // Each execute sits in its own try, so a failure to start one task is logged and
                // the next one still starts. execute runs onPreExecute synchronously, so
                // VCardLoadTask binds statusView and presenceView before PresenceLoadTask can
                // write to them.
                try {
                    new VCardLoadTask().execute();
                } catch (RuntimeException r) {
                    r.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    new VersionFetchTask().execute();
                } catch (RuntimeException r) {
                    r.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    new PresenceLoadTask().execute();
                } catch (RuntimeException r) {
                    r.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Looks up the full occupant JID in the current account's roster. A
                    // NullPointerException from a missing roster is logged and leaves the button
                    // hidden and disabled.
                    rosterEntry = service.getRoster(MelodyService.currentAccount).getEntry(profileJid);
                    // No roster entry makes the button visible. An existing entry gets the friend
                    // label and stays disabled.
                    if (rosterEntry == null) {
                        addFriendButton.setVisibility(View.VISIBLE);
                    } else {
                        addFriendButton.setText(getString(R.string.frind));
                        addFriendButton.setEnabled(false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (profileJid.contains("@conference.chatserver.example") && StringUtils.parseResource(profileJid) != "") {
                    try {
                        // Three nulls are passed, but doInBackground reads no parameters.
                        new MucInfoTask().execute(new String[]{null, null, null});
                    } catch (RuntimeException r) {
                        r.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        final String cachename =
                profileJid.replace("/", "%");

        final String file_path = StoragePaths.imageCacheDir + "/" + cachename;

        final File imageFile = new File(file_path);

        // A cached file is drawn when one exists; otherwise the default contact avatar is drawn.
        // Both are resized to 100×100 and cropped by AvatarCropper. The isFinishing guard skips
        // loading into an activity that is already closing.
        try {
            if (imageFile.exists()) {
                try {
                    if (!isFinishing()) {
                        RequestCreator creator = Picasso.with(this).load(imageFile);
                        creator.resize(100, 100);
                        creator.transform(new AvatarCropper());
                        creator.into(photoView);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                if (!isFinishing()) {
                    RequestCreator creator = Picasso.with(this).load(R.drawable.avatar_contact);
                    creator.resize(100, 100);
                    creator.transform(new AvatarCropper());
                    creator.into(photoView);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Opens the full-screen viewer with the cache path, a literal "null" position string and
        // the escaped JID. The path is passed even when no file exists there.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
                intent.putExtra("position", "null");
                intent.putExtra("image", file_path);
                intent.putExtra("jidrr", profileJid.replace("/", "%"));
                startActivity(intent);
            }
        });
        // Sends a contact request for friendJid. It does nothing unless profileJid is non-empty,
        // the service is connected and friendJid is set. The roster work runs inside service.post.
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileJid.length() > 0) {
                    if (service.isConnected() && friendJid != null) {
                        // Copied into a final local so the runnable uses the value seen at click
                        // time, even if the static changes before it runs.
                        final String jid = friendJid;
                        service.post(new Runnable() {
                            public void run() {
                                rosterEntry = service.getRoster(MelodyService.currentAccount).getEntry(jid);
                                // Three outcomes. No roster entry and no local contact: the
                                // request is sent and a dark-gray notice appears. A local contact
                                // without a roster entry, or an existing roster entry: a red
                                // "previously added" notice appears.
                                if (rosterEntry == null) {
                                    if (AppRegistry.contactList.getContact(jid) == null) {
                                        // The roster entry is written with the JID as both address
                                        // and name and an empty final argument. A matching local
                                        // Contact is then added so the contact list shows the
                                        // pending request at once.
                                        service.updateRosterEntry(MelodyService.currentAccount,jid, jid,"");
                                        Contact contact = new Contact();
                                        contact.jid = jid;
                                        contact.nickname = jid;
                                        contact.subscription = "none";
                                        // Subscription "none" and presenceCode 6 are what the
                                        // local contact list receives for a newly requested entry.
                                        contact.presenceCode = 6;
                                        contact.statusText = getString(R.string.Newaddition);
                                        AppRegistry.contactList.addContact(contact);

                                        // Dispatches event 2 with the string "CONTACT_UPDATED" and
                                        // the JID in the bundle, so listeners can refresh that
                                        // contact.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("jid", jid);
                                        AppRegistry.eventDispatcher.dispatch(2, "CONTACT_UPDATED", bundle, null);

                                        noticeBar = OverlayToast.create(PageProfailShow.this, new ToastStyle(), ToastStyle.TYPE_STANDARD);
                                        noticeBar.setText(getString(R.string.requestsent));
                                        noticeBar.setDuration(2000);
                                        noticeBar.setColor(Color.DKGRAY);
                                    } else {
                                        noticeBar = OverlayToast.create(PageProfailShow.this, new ToastStyle(), ToastStyle.TYPE_STANDARD);
                                        noticeBar.setText(MeloDyTalkApp.getStringById(R.string.Thepersonyouhavepreviouslyadded));
                                        noticeBar.setDuration(2000);
                                        noticeBar.setColor(Color.RED);
                                    }
                                } else {
                                    noticeBar = OverlayToast.create(PageProfailShow.this, new ToastStyle(), ToastStyle.TYPE_STANDARD);
                                    noticeBar.setText(MeloDyTalkApp.getStringById(R.string.Thepersonyouhavepreviouslyadded));
                                    noticeBar.setDuration(2000);
                                    noticeBar.setColor(Color.RED);
                                }
                                // The frame, fly-in animation and show call are shared by all
                                // three branches. Each branch has assigned noticeBar before this
                                // point.
                                noticeBar.setFrame(ToastStyle.FRAME_STANDARD);
                                noticeBar.setAnimations(ToastStyle.ANIMATIONS_FLY);
                                noticeBar.show();
                                // Disabled after every attempt, so a second tap cannot send the
                                // request again.
                                addFriendButton.setEnabled(false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Registers again when the screen returns to the foreground, to pair with the removal in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppRegistry.eventDispatcher.addListener(PageProfailShow.this, 1500);
    }

    /**
     * Stops listening while hidden and clears tmyzBody. startSparkleAnimation needs a body longer
     * than two characters, so an old body cannot replay the overlay.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppRegistry.eventDispatcher.removeListener(PageProfailShow.this);
        IncomingMessageListener.tmyzBody = "";
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Asks one online resource of the contact for its client software version with an IQ GET. The
     * loop returns on its first pass unless the reply is not an IQ, in which case it tries the
     * next resource. With no presences it returns null.
     */
    private class VersionFetchTask extends AsyncTask<Void, Void, IQ> {
        @Override
        protected IQ doInBackground(Void... params) {
            Iterator<Presence> presences =
                    service.getRoster(MelodyService.currentAccount).getPresences(profileJid);
            while (presences.hasNext()) {
                Presence presence = presences.next();
                Version version = new Version();
                // The packet ID is the current time in milliseconds, and the collector below
                // matches only replies carrying that exact ID.
                version.setPacketID("" + System.currentTimeMillis());
                version.setType(IQ.Type.GET);
                version.setTo(presence.getFrom());

                // The collector is created before the packet is sent, so a reply that arrives fast
                // cannot slip past unfiltered.
                PacketCollector collector = service.getConnection(MelodyService.currentAccount).createPacketCollector(
                        new PacketIDFilter(version.getPacketID()));

                service.getConnection(MelodyService.currentAccount).sendPacket(version);

                try {
                    // Waits at most 500 ms. On timeout nextResult returns null, and the task
                    // returns null.
                    return (IQ) collector.nextResult(500L);
                } catch (java.lang.ClassCastException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs before the return completes, so the collector is
                    // always unregistered from the connection.
                    collector.cancel();
                }
            }
            return null;
        }

        /**
         * Creates and starts the version loader on the UI thread before the background query
         * begins.
         */
        @Override
        protected void onPreExecute() {
            versionLoading = new DotRow();
            versionLoading.setBounds(0, 0, 100, 100);
            versionLoading.setColor(getResources().getColor(R.color.colorPrimary));
            versionLoading.start();
        }

        /**
         * Stops the loader. A RESULT reply is formatted by formatVersionInfo. A null, error or
         * other reply yields the localized unknown text. A NullPointerException shows the
         * try-again toast.
         */
        @Override
        protected void onPostExecute(IQ iq) {
            versionLoading.stop();
            String versionInfo = "";
            try {
                if (iq != null && iq.getType() == IQ.Type.RESULT) {
                    versionInfo = formatVersionInfo((Version) iq);
                } else {
                    versionInfo = getString(R.string.unknown);
                }
            } catch (NullPointerException e) {
                Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the occupant's presence for a chat-room JID. It maps the MUC affiliation and role to
     * localized text and resolves the occupant's real JID when the room reveals it. Results are
     * held in task fields for onPostExecute, which then starts VCardLoadTask.
     */
    private class MucInfoTask extends AsyncTask<String, Void, Void> {
        private Presence presence;
        private String statusText;
        /**
         * The real JID from the MUC item when it has more than three characters, else profileJid.
         * It stays null when the presence has no MUC user extension.
         */
        private String displayJid;
        private AvatarCache avatarSource;

        @Override
        protected Void doInBackground(String... params) {

            avatarSource = service.getAvatarCache();
            String capsNode = service.getCapsNode(MelodyService.currentAccount, profileJid);
            if (capsNode != null) {
                // Only peers whose caps node contains the given marker, compared in lower case,
                // get a normal message carrying the property "Show_Frind" = 5. It is sent on a new
                // thread and skipped when the connection is missing or not logged in.
                if (capsNode.toLowerCase().contains("http://chatserver.example/caps_new")) {
                    final Message message = new Message(profileJid, Message.Type.normal);
                    final String packetId = "" + System.currentTimeMillis();
                    message.setType(Message.Type.normal);
                    message.setProperty("Show_Frind", 5);
                    message.setPacketID(packetId);
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            XMPPConnection con = service.getConnection(MelodyService.currentAccount);
                            if (con != null && con.getUser() != null) {
                                con.sendPacket(message);
                            }
                        }
                    }.start();
                }

            }
            service.getRoster(MelodyService.currentAccount).getPresences(profileJid);
            try {
                service.getRoster(MelodyService.currentAccount).getEntry(profileJid);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException r) {
                r.printStackTrace();
            }
            String jid = StringUtils.parseName(profileJid) + "@" + StringUtils.parseServer(profileJid);
            // Presence and status text come from the service by full JID and are kept for
            // onPostExecute.
            presence = service.getPresence(MelodyService.currentAccount, profileJid);
            statusText = service.getStatusText(MelodyService.currentAccount, profileJid);
            // Reads the MUC user extension from the occupant's presence. The element name and
            // namespace must match exactly, or null comes back and the JID block below is skipped.
            MUCUser mucUser = (MUCUser) service.getPresence(MelodyService.currentAccount, profileJid).getExtension("x", "http://jabber.org/protocol/muc#user");
            String affiliationperm = "";

            String Role_user = "";
            // Affiliation owner, admin or member each map to their own string, and "none" maps to
            // the participant string. Role participant, moderator or visitor map likewise. Any
            // other value leaves the matching text empty.
            if (mucUser != null) {
                MUCUser.Item item = mucUser.getItem();
                String permissionLevel = item.getAffiliation();
                if (permissionLevel.equals("owner")) {
                    affiliationperm = getString(R.string.owner);
                }
                if (permissionLevel.equals("admin")) {
                    affiliationperm = getString(R.string.admin);
                }
                if (permissionLevel.equals("member")) {
                    affiliationperm = getString(R.string.member);
                }
                if (permissionLevel.equals("none")) {
                    affiliationperm = getString(R.string.participant);
                }
                String permissionLevelPerson = item.getRole();
                if (permissionLevelPerson.equals("participant")) {
                    Role_user = getString(R.string.participant);
                }
                if (permissionLevelPerson.equals("moderator")) {
                    Role_user = getString(R.string.moderator);
                }
                if (permissionLevelPerson.equals("visitor")) {
                    Role_user = getString(R.string.visitor);
                }
                if (permissionLevel != null && permissionLevelPerson != null) {
                    String affiliationRole = " " + affiliationperm + "/" + Role_user;
                }
                // Rooms that hide real JIDs return a null or short item JID. The code then falls
                // back to the occupant JID itself.
                String personJid = item.getJid();
                if (personJid != null && personJid.length() > 3) {
                    displayJid = personJid;
                } else {
                    displayJid = profileJid;
                }
            }
            return null;
        }

        /**
         * Binds the status and presence views, which no other step of the room path binds before
         * onPostExecute writes to them.
         */
        @Override
        protected void onPreExecute() {
            statusView = (TextView) findViewById(R.id.status_title);
            presenceView = (TextView) findViewById(R.id.status_icon);
        }

        /**
         * onPostExecute runs on the UI thread, where runOnUiThread runs its action at once.
         * Exceptions inside the runnable therefore reach the catch below, and any
         * NullPointerException shows the try-again toast. After that, VCardLoadTask starts either
         * way.
         */
        @Override
        protected void onPostExecute(final Void ignored) {
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A display JID whose server is not a conference host is a real user
                        // address. The resource and bare-address fields then show it; for example
                        // "user@host/phone" gives "phone" and "user@host".
                        if (!StringUtils.parseServer(displayJid).contains("conference")) {
                            resourceEdit.setVisibility(View.VISIBLE);
                            emailEdit.setVisibility(View.VISIBLE);
                            resourceEdit.setText(StringUtils.parseResource(displayJid));
                            emailEdit.setText(StringUtils.parseBareAddress(displayJid));
                        }
                        // The "lang" presence property picks the name style. With no "@" in it,
                        // "rainbow" swaps in the rainbow view; otherwise the first keyword found,
                        // in the order listed, sets the color, and no match gives white. An absent
                        // property or one with "@" gives white. The check is case-sensitive and
                        // order matters: "GREY_BLUE" takes the grey color.
                        if (presence.getProperty("lang") != null && !((String) presence.getProperty("lang")).contains("@")) {if(((String) presence.getProperty("lang")).contains("rainbow")) {
                            rainbowName.setVisibility(View.VISIBLE);
                            nameView.setVisibility(View.GONE);
                        }else{if (((String) presence.getProperty("lang")).contains("GREY")) {
                            nameView.setTextColor(0xFFC7C7C7);
                        } else if (((String) presence.getProperty("lang")).contains("Deep_purple")) {
                            nameView.setTextColor(0xFF7E1691);
                        } else if (((String) presence.getProperty("lang")).contains("BLUE")) {
                            nameView.setTextColor(0xFF0099CC);
                        } else if (((String) presence.getProperty("lang")).contains("GREEN")) {
                            nameView.setTextColor(0xFF4CAF50);
                        } else if (((String) presence.getProperty("lang")).contains("PURPLE")) {
                            nameView.setTextColor(0xFF9933CC);
                        } else if (((String) presence.getProperty("lang")).contains("Pink")) {
                            nameView.setTextColor(0xFFE91E63);
                        } else if (((String) presence.getProperty("lang")).contains("Golden")) {
                            nameView.setTextColor(0xffff8800);
                        } else if (((String) presence.getProperty("lang")).contains("Dark_Red")) {
                            nameView.setTextColor(0xFFAF1414);
                        } else if (((String) presence.getProperty("lang")).contains("Amber")) {
                            nameView.setTextColor(0xffda5c2e);
                        } else if (((String) presence.getProperty("lang")).contains("Black")) {
                            nameView.setTextColor(0xff0F0F0F);
                        } else if (((String) presence.getProperty("lang")).contains("Star")) {
                            nameView.setTextColor(0xFF009688);
                        } else {
                            nameView.setTextColor(0xffffffff);
                        }}
                        } else {
                            nameView.setTextColor(0xffffffff);
                        }
                        // The "nato" property picks a badge: exactly "nawrs1" to "nawrs25" shows
                        // the drawable of the same name. Any other value, including one that is
                        // not a String, hides the badge, as does a missing property.
                        if (presence.getProperty("nato") != null) {
                            badgeView.setVisibility(View.VISIBLE);
                            if (presence.getProperty("nato").equals("nawrs1")) {
                                badgeView.setImageResource(R.drawable.nawrs1);
                            } else
                            if (presence.getProperty("nato").equals("nawrs2")) {
                                badgeView.setImageResource(R.drawable.nawrs2);
                            } else
                            if (presence.getProperty("nato").equals("nawrs3")) {
                                badgeView.setImageResource(R.drawable.nawrs3);
                            } else
                            if (presence.getProperty("nato").equals("nawrs4")) {
                                badgeView.setImageResource(R.drawable.nawrs4);
                            } else
                            if (presence.getProperty("nato").equals("nawrs5")) {
                                badgeView.setImageResource(R.drawable.nawrs5);
                            } else
                            if (presence.getProperty("nato").equals("nawrs6")) {
                                badgeView.setImageResource(R.drawable.nawrs6);
                            } else
                            if (presence.getProperty("nato").equals("nawrs7")) {
                                badgeView.setImageResource(R.drawable.nawrs7);
                            } else
                            if (presence.getProperty("nato").equals("nawrs8")) {
                                badgeView.setImageResource(R.drawable.nawrs8);
                            } else
                            if (presence.getProperty("nato").equals("nawrs9")) {
                                badgeView.setImageResource(R.drawable.nawrs9);
                            } else
                            if (presence.getProperty("nato").equals("nawrs10")) {
                                badgeView.setImageResource(R.drawable.nawrs10);
                            } else
                            if (presence.getProperty("nato").equals("nawrs11")) {
                                badgeView.setImageResource(R.drawable.nawrs11);
                            } else
                            if (presence.getProperty("nato").equals("nawrs12")) {
                                badgeView.setImageResource(R.drawable.nawrs12);
                            } else
                            if (presence.getProperty("nato").equals("nawrs13")) {
                                badgeView.setImageResource(R.drawable.nawrs13);
                            } else
                            if (presence.getProperty("nato").equals("nawrs14")) {
                                badgeView.setImageResource(R.drawable.nawrs14);
                            } else
                            if (presence.getProperty("nato").equals("nawrs15")) {
                                badgeView.setImageResource(R.drawable.nawrs15);
                            } else
                            if (presence.getProperty("nato").equals("nawrs16")) {
                                badgeView.setImageResource(R.drawable.nawrs16);
                            } else
                            if (presence.getProperty("nato").equals("nawrs17")) {
                                badgeView.setImageResource(R.drawable.nawrs17);
                            } else
                            if (presence.getProperty("nato").equals("nawrs18")) {
                                badgeView.setImageResource(R.drawable.nawrs18);
                            } else
                            if (presence.getProperty("nato").equals("nawrs19")) {
                                badgeView.setImageResource(R.drawable.nawrs19);
                            } else
                            if (presence.getProperty("nato").equals("nawrs20")) {
                                badgeView.setImageResource(R.drawable.nawrs20);
                            } else
                            if (presence.getProperty("nato").equals("nawrs21")) {
                                badgeView.setImageResource(R.drawable.nawrs21);
                            } else
                            if (presence.getProperty("nato").equals("nawrs22")) {
                                badgeView.setImageResource(R.drawable.nawrs22);
                            } else
                            if (presence.getProperty("nato").equals("nawrs23")) {
                                badgeView.setImageResource(R.drawable.nawrs23);
                            } else
                            if (presence.getProperty("nato").equals("nawrs24")) {
                                badgeView.setImageResource(R.drawable.nawrs24);
                            } else
                            if (presence.getProperty("nato").equals("nawrs25")) {
                                badgeView.setImageResource(R.drawable.nawrs25);
                            } else {
                                badgeView.setVisibility(View.GONE);
                            }
                        } else {
                            badgeView.setVisibility(View.GONE);
                        }
                        // Status text and presence label come from the background fields. The
                        // status icon is the bitmap that the service's avatar cache returns for
                        // this presence.
                        statusView.setText(statusText);
                        Bitmap bmp = avatarSource.getStatusIcon(presence);
                        statusIcon.setImageBitmap(bmp);
                        presenceView.setText(getPresenceLabel(presence));
                    }
                });
            } catch (NullPointerException e) {
                Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }
            // Started only after the presence UI has been applied, so room occupants get their
            // vCard after the presence data.
            final VCardLoadTask task = new VCardLoadTask();
            task.execute();
        }
    }

    /**
     * Loads the contact's vCard in the background and fills the name, avatar, country, birthday
     * and organization views. It is started directly for ordinary JIDs and after MucInfoTask for
     * room occupants.
     */
    private class VCardLoadTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            vCard = new VCard();
            try {
                // Any failure, such as no vCard on the server or a timeout, is swallowed. The
                // empty VCard then makes every field below fall back or stay unchanged.
                vCard.load(service.getConnection(MelodyService.currentAccount), profileJid);
            } catch (Exception e) {
                // No information found.
            }
            // The return value is not read by onPostExecute.
            return 1;
        }

        /**
         * Binds the detail views and attaches a white 50×100 DotRow under each of the four text
         * fields as its bottom compound drawable. It then starts them and shows the progress bar
         * until the load finishes.
         */
        @Override
        protected void onPreExecute() {
            addressView = (TextView) findViewById(R.id.addres);
            birthdayView = (TextView) findViewById(R.id.mylad);
            organizationView = (TextView) findViewById(R.id.frommy);
            statusView = (TextView) findViewById(R.id.status_title);
            presenceView = (TextView) findViewById(R.id.status_icon);

            nameLoading = new DotRow();
            nameLoading.setBounds(0, 0, 50, 100);
            nameLoading.setColor(getResources().getColor(R.color.white));
            addressLoading = new DotRow();
            addressLoading.setBounds(0, 0, 50, 100);
            addressLoading.setColor(getResources().getColor(R.color.white));
            birthdayLoading = new DotRow();
            birthdayLoading.setBounds(0, 0, 50, 100);
            birthdayLoading.setColor(getResources().getColor(R.color.white));
            organizationLoading = new DotRow();
            organizationLoading.setBounds(0, 0, 50, 100);
            organizationLoading.setColor(getResources().getColor(R.color.white));

            nameView.setCompoundDrawables(null, null, null, nameLoading);
            addressView.setCompoundDrawables(null, null, null, addressLoading);
            birthdayView.setCompoundDrawables(null, null, null, birthdayLoading);
            organizationView.setCompoundDrawables(null, null, null, organizationLoading);

            nameLoading.start();
            addressLoading.start();
            birthdayLoading.start();
            organizationLoading.start();

            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Handler() binds to the main looper, because onPostExecute runs there. The 1 ms delay
         * defers the UI work to a later turn of the message loop.
         */
        @Override
        protected void onPostExecute(Integer ignored) {

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Hides the progress bar, stops the four loaders and removes every bottom
                    // drawable. The Wave drawable is also removed from frindnumber, but
                    // friendLoading itself is not stopped here.
                    progressBar.setVisibility(View.GONE);
                    nameLoading.stop();
                    addressLoading.stop();
                    birthdayLoading.stop();
                    organizationLoading.stop();

                    nameView.setCompoundDrawables(null, null, null, null);
                    addressView.setCompoundDrawables(null, null, null, null);
                    birthdayView.setCompoundDrawables(null, null, null, null);
                    organizationView.setCompoundDrawables(null, null, null, null);
                    frindnumber.setCompoundDrawables(null, null, null, null);

                    // Copied into a field so the posted runnable below can read it.
                    avatarBytes = vCard.getAvatar();

                    try {
                        service.post(new Runnable() {
                            public void run() {
                                // With avatar bytes: delete the old file, create the cache
                                // directory if needed, write the bytes, then reload the image. If
                                // the file cannot be opened, fos stays null, nothing is written,
                                // and the finally block finds no file to show.
                                if (avatarBytes != null) {
                                    String after_jid = profileJid.replaceAll("/", "%");
                                    byte[] resultFile = avatarBytes;
                                    File directory = new File(StoragePaths.imageCacheDir);
                                    File cache = new File(StoragePaths.imageCacheDir + "/" + after_jid);
                                    if (cache.exists()) {
                                        cache.delete();
                                    }
                                    if (!directory.exists()) {
                                        directory.mkdirs();
                                    }
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(StoragePaths.imageCacheDir + "/" + after_jid);
                                    } catch (FileNotFoundException e) {
                                    }
                                    // write the bytes in file
                                    try {
                                        if (fos != null) {
                                            fos.write(resultFile);
                                            fos.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Picasso keeps decoded bitmaps in memory by file.
                                        // Invalidating this file makes the next load read the
                                        // newly written bytes instead of a stale image.
                                        Picasso.with(PageProfailShow.this).invalidate(cache);
                                        if (cache.exists()) {
                                            try {
                                                if (!isFinishing()) {
                                                    RequestCreator creator = Picasso.with(PageProfailShow.this).load(cache);
                                                    creator.resize(100, 100);
                                                    creator.transform(new AvatarCropper());
                                                    creator.into(photoView);
                                                }
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    // No vCard photo: the cached file is deleted, so later opens
                                    // and the full-screen viewer do not show an outdated avatar,
                                    // and the default avatar is drawn.
                                    String after_jid = profileJid.replaceAll("/", "%");
                                    File cache = new File(StoragePaths.imageCacheDir + "/" + after_jid);
                                    if (cache.exists()) {
                                        cache.delete();
                                    }
                                    try {
                                        if (!isFinishing()) {
                                            RequestCreator creator = Picasso.with(PageProfailShow.this).load(R.drawable.avatar_contact);
                                            creator.resize(100, 100);
                                            creator.transform(new AvatarCropper());
                                            creator.into(photoView);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (vCard.getNickName() != null) {
                                    nameView.setText(vCard.getNickName());
                                    rainbowName.setText(vCard.getNickName());} else {
                                    if (StringUtils.parseServer(profileJid).contains("conference")) {
                                        nameView.setText(StringUtils.parseResource(profileJid));
                                        rainbowName.setText(StringUtils.parseResource(profileJid));
                                    } else {
                                        nameView.setText(StringUtils.parseName(profileJid));
                                        rainbowName.setText(StringUtils.parseName(profileJid));
                                    }
                                }
                                // Home-address country, BDAY and organization are written only
                                // when present, so the layout's existing text stays for missing
                                // fields.
                                if (vCard.getAddressFieldHome("CTRY") != null) {
                                    addressView.setText(vCard.getAddressFieldHome("CTRY"));
                                }
                                if (vCard.getField("BDAY") != null) {
                                    birthdayView.setText(vCard.getField("BDAY"));
                                }
                                if (vCard.getOrganization() != null) {
                                    organizationView.setText(vCard.getOrganization());
                                }
                            }
                        });
                    } catch (NullPointerException e) {
                        // Shown when building or posting the runnable throws a
                        // NullPointerException.
                        Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                        toast.show();
                        e.printStackTrace();
                    }
                }
            }, 1L);
        }
    }

    /**
     * Gathers presence, status text and the list of online resources for a non-room contact, then
     * styles the name and badge. It also fills the resource and address fields and stops the
     * friend wave when the contact is offline.
     */
    private class PresenceLoadTask extends AsyncTask<String, Void, Void> {
        private Presence presence;
        private String statusText;
        private AvatarCache avatarSource;
        /**
         * Each available resource's name followed by a newline. It stays empty when none are
         * online.
         */
        private String onlineResources;
        private RosterEntry rosterEntry = null;

        /**
         * Sends the same caps-gated "Show_Frind" message as MucInfoTask, then reads status,
         * presence, resources and the roster entry. It runs off the UI thread and keeps every
         * result in fields.
         */
        @Override
        protected Void doInBackground(String... params) {
            String capsNode = service.getCapsNode(MelodyService.currentAccount, profileJid);
            if (capsNode != null) {
                if (capsNode.toLowerCase().contains("http://chatserver.example/caps_new")) {
                    final Message message = new Message(profileJid, Message.Type.normal);
                    final String packetId = "" + System.currentTimeMillis();
                    message.setProperty("Show_Frind", 5);
                    message.setPacketID(packetId);
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            XMPPConnection con = service.getConnection(MelodyService.currentAccount);
                            if (con != null && con.getUser() != null) {
                                con.sendPacket(message);
                            }
                        }
                    }.start();
                }
            }
            // A null status text becomes a single space before it reaches statusView.
            statusText = service.getStatusText(MelodyService.currentAccount, profileJid);
            if (statusText == null) {
                statusText = " ";
            }
            avatarSource = service.getAvatarCache();
            presence = service.getPresence(MelodyService.currentAccount, profileJid);
            // Example: two available resources named "phone" and "pc" give "phone\npc\n".
            // Unavailable presences are skipped.
            Iterator<Presence> presences =
                    service.getRoster(MelodyService.currentAccount).getPresences(profileJid);
            onlineResources = "";
            if (presences != null) {
                while (presences.hasNext()) {
                    Presence presence = presences.next();
                    if (presence.isAvailable()) {
                        onlineResources += (StringUtils.parseResource(presence.getFrom())) + "\n";
                    }
                }
            }
            try {
                rosterEntry = service.getRoster(MelodyService.currentAccount).getEntry(profileJid);
            } catch (RuntimeException r) {
                r.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String subscriptionType = "";
            if (rosterEntry != null) {
                subscriptionType = rosterEntry.getType().name();
            } else {
                getString(R.string.Youarenotadded);
            }
            return null;
        }

        /**
         * Starts the Wave that frindnumber already carries as its top drawable.
         */
        @Override
        protected void onPreExecute() {
            friendLoading.start();
        }

        /**
         * Applies the results through service.post. It differs from MucInfoTask in one way: a JID
         * whose resource is "admin" never gets a "lang" color. It shows the rainbow name when
         * "lang" is absent or contains "@", and keeps its current color otherwise.
         */
        @Override
        protected void onPostExecute(final Void ignored) {
            try {
                service.post(new Runnable() {
                    public void run() {
                        // Same keyword order as MucInfoTask. The whole color chain is skipped for
                        // the "admin" resource.
                        if (presence.getProperty("lang") != null && !((String) presence.getProperty("lang")).contains("@") ) {if(((String) presence.getProperty("lang")).contains("rainbow")) {
                            rainbowName.setVisibility(View.VISIBLE);
                            nameView.setVisibility(View.GONE);
                        }else{if (!StringUtils.parseResource(profileJid).equals("admin")) {

                        if (((String) presence.getProperty("lang")).contains("GREY")) {
                            nameView.setTextColor(0xFFC7C7C7);
                        } else if (((String) presence.getProperty("lang")).contains("Deep_purple")) {
                            nameView.setTextColor(0xFF7E1691);
                        } else if (((String) presence.getProperty("lang")).contains("BLUE")) {
                            nameView.setTextColor(0xFF0099CC);
                        } else if (((String) presence.getProperty("lang")).contains("GREEN")) {
                            nameView.setTextColor(0xFF4CAF50);
                        } else if (((String) presence.getProperty("lang")).contains("PURPLE")) {
                            nameView.setTextColor(0xFF9933CC);
                        } else if (((String) presence.getProperty("lang")).contains("Pink")) {
                            nameView.setTextColor(0xFFE91E63);
                        } else if (((String) presence.getProperty("lang")).contains("Golden")) {
                            nameView.setTextColor(0xffff8800);
                        } else if (((String) presence.getProperty("lang")).contains("Dark_Red")) {
                            nameView.setTextColor(0xFFAF1414);
                        } else if (((String) presence.getProperty("lang")).contains("Amber")) {
                            nameView.setTextColor(0xffda5c2e);
                        } else if (((String) presence.getProperty("lang")).contains("Black")) {
                            nameView.setTextColor(0xff0F0F0F);
                        } else if (((String) presence.getProperty("lang")).contains("Star")) {
                            nameView.setTextColor(0xFF009688);
                        } else {
                            nameView.setTextColor(0xffffffff);

                        }}}
                        } else {
                            // The fallback is white for any resource other than "admin"; "admin"
                            // swaps in the rainbow view instead.
                            if (!StringUtils.parseResource(profileJid).equals("admin")) {
                                nameView.setTextColor(0xffffffff);
                            }else{
                                rainbowName.setVisibility(View.VISIBLE);
                                nameView.setVisibility(View.GONE);
                            }
                        }

                        // Badge selection is the same as in MucInfoTask: exact "nawrs1" to
                        // "nawrs25" values show the matching drawable, and anything else hides the
                        // badge.
                        if (presence.getProperty("nato") != null) {
                            badgeView.setVisibility(View.VISIBLE);
                            if (presence.getProperty("nato").equals("nawrs1")) {
                                badgeView.setImageResource(R.drawable.nawrs1);
                            } else
                            if (presence.getProperty("nato").equals("nawrs2")) {
                                badgeView.setImageResource(R.drawable.nawrs2);
                            } else
                            if (presence.getProperty("nato").equals("nawrs3")) {
                                badgeView.setImageResource(R.drawable.nawrs3);
                            } else
                            if (presence.getProperty("nato").equals("nawrs4")) {
                                badgeView.setImageResource(R.drawable.nawrs4);
                            } else
                            if (presence.getProperty("nato").equals("nawrs5")) {
                                badgeView.setImageResource(R.drawable.nawrs5);
                            } else
                            if (presence.getProperty("nato").equals("nawrs6")) {
                                badgeView.setImageResource(R.drawable.nawrs6);
                            } else
                            if (presence.getProperty("nato").equals("nawrs7")) {
                                badgeView.setImageResource(R.drawable.nawrs7);
                            } else
                            if (presence.getProperty("nato").equals("nawrs8")) {
                                badgeView.setImageResource(R.drawable.nawrs8);
                            } else
                            if (presence.getProperty("nato").equals("nawrs9")) {
                                badgeView.setImageResource(R.drawable.nawrs9);
                            } else
                            if (presence.getProperty("nato").equals("nawrs10")) {
                                badgeView.setImageResource(R.drawable.nawrs10);
                            } else
                            if (presence.getProperty("nato").equals("nawrs11")) {
                                badgeView.setImageResource(R.drawable.nawrs11);
                            } else
                            if (presence.getProperty("nato").equals("nawrs12")) {
                                badgeView.setImageResource(R.drawable.nawrs12);
                            } else
                            if (presence.getProperty("nato").equals("nawrs13")) {
                                badgeView.setImageResource(R.drawable.nawrs13);
                            } else
                            if (presence.getProperty("nato").equals("nawrs14")) {
                                badgeView.setImageResource(R.drawable.nawrs14);
                            } else
                            if (presence.getProperty("nato").equals("nawrs15")) {
                                badgeView.setImageResource(R.drawable.nawrs15);
                            } else
                            if (presence.getProperty("nato").equals("nawrs16")) {
                                badgeView.setImageResource(R.drawable.nawrs16);
                            } else
                            if (presence.getProperty("nato").equals("nawrs17")) {
                                badgeView.setImageResource(R.drawable.nawrs17);
                            } else
                            if (presence.getProperty("nato").equals("nawrs18")) {
                                badgeView.setImageResource(R.drawable.nawrs18);
                            } else
                            if (presence.getProperty("nato").equals("nawrs19")) {
                                badgeView.setImageResource(R.drawable.nawrs19);
                            } else
                            if (presence.getProperty("nato").equals("nawrs20")) {
                                badgeView.setImageResource(R.drawable.nawrs20);
                            } else
                            if (presence.getProperty("nato").equals("nawrs21")) {
                                badgeView.setImageResource(R.drawable.nawrs21);
                            } else
                            if (presence.getProperty("nato").equals("nawrs22")) {
                                badgeView.setImageResource(R.drawable.nawrs22);
                            } else
                            if (presence.getProperty("nato").equals("nawrs23")) {
                                badgeView.setImageResource(R.drawable.nawrs23);
                            } else
                            if (presence.getProperty("nato").equals("nawrs24")) {
                                badgeView.setImageResource(R.drawable.nawrs24);
                            } else
                            if (presence.getProperty("nato").equals("nawrs25")) {
                                badgeView.setImageResource(R.drawable.nawrs25);
                            } else {
                                badgeView.setVisibility(View.GONE);
                            }
                        } else {
                            badgeView.setVisibility(View.GONE);
                        }
                        statusView.setText(statusText);
                        Bitmap bmp = avatarSource.getStatusIcon(presence);
                        statusIcon.setImageBitmap(bmp);
                        presenceView.setText(getPresenceLabel(presence));
                        // Unlike the room path, both fields are always shown. They get the
                        // newline-separated online resources and the bare JID.
                        resourceEdit.setVisibility(View.VISIBLE);
                        emailEdit.setVisibility(View.VISIBLE);
                        resourceEdit.setText(onlineResources);
                        emailEdit.setText(StringUtils.parseBareAddress(profileJid));

                        // Compared against the localized offline text that getPresenceLabel
                        // returns. For any other label the wave keeps running.
                        if(getPresenceLabel(presence).contains(getString(R.string.ofline))) {
                            friendLoading.stop();
                            frindnumber.setCompoundDrawables(null, null, null, null);
                        }
                    }
                });
            } catch (NullPointerException e) {
                Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a localized label from a presence. Available: away, xa, dnd and chat each map to
     * their own string, and any other or null mode gives "online". Type error gives "no
     * information". A null presence or any other type, such as unavailable, gives "offline".
     */
    private String getPresenceLabel(Presence presence) {

        if (presence != null) {
            if (presence.getType() == Presence.Type.available) {
                Presence.Mode mode = presence.getMode();
                return getString(mode == Presence.Mode.away
                        ? R.string.away
                        : mode == Presence.Mode.xa
                        ? R.string.not_available
                        : mode == Presence.Mode.dnd
                        ? R.string.do_not_disturb
                        : mode == Presence.Mode.chat
                        ? R.string.Available
                        : R.string.online);
            } else if (presence.getType() == Presence.Type.error) {
                return getString(R.string.Noinformationavailable);
            }
        }
        return getString(R.string.ofline);

    }

    /**
     * Joins name and version on two lines and adds the OS as a third line only when it is
     * non-null. For example "Client", "1.2", "Android" gives "Client\n1.2\nAndroid". A null name
     * or version appears as the text "null", because of Java string concatenation.
     */
    private String formatVersionInfo(Version version) {
        String os = version.getOs();
        String number = version.getVersion();
        String name = version.getName();
        String versionInfo = "" + name + "\n" + number;
        if (os != null) {
            versionInfo += "\n" + os;
        }
        return versionInfo;
    }
    /**
     * Static, so onEvent can call it without a view. It sends a chat message with a fixed body to
     * the configured system JID, with the given subject. It needs service to be set by an earlier
     * onCreate, and it sends only while the connection exists and is logged in.
     */
    public static void sendSubjectMessage(final String subject) {
        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        final Message message = new Message(config.ServerConfig.systemJid, Message.Type.chat);
        message.setBody("tmez");
        message.setSubject(subject);
        if (connection != null && connection.getUser() != null) {
            connection.sendPacket(message);
        }
    }
    /**
     * Subject is the text before the first "@". For example "bob@host/res" gives "bob", and a JID
     * without "@" is sent whole. Sending needs the same live, logged-in connection as
     * sendSubjectMessage.
     */
    private void sendMessageToJid() {
        String[] userjid = profileJid.split("\\@");
        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        final Message message = new Message(config.ServerConfig.systemJid, Message.Type.chat);
        message.setBody("tmez");
        message.setSubject(userjid[0]);
        if (connection != null && connection.getUser() != null) {
            connection.sendPacket(message);
        }
    }

    /**
     * Runs only when the name view exists and the incoming tmyzBody has more than two characters.
     * It takes the name and body from IncomingMessageListener, shows the body in the web view,
     * pulses the name and covers the screen with sparkle sprites for four seconds.
     */
    public void startSparkleAnimation() {
        if(tmyzNameView !=null && IncomingMessageListener.tmyzBody.length()>2) {
            service.post(new Runnable() {
                public void run() {
                    // Read once into locals, so a change to the statics while the posted work runs
                    // does not mix name and body.
                    final String name = IncomingMessageListener.tmyz_name;
                    final String body = IncomingMessageListener.tmyzBody;
                    service.post(new Runnable() {
                        public void run() {
                            // The web view is cleared of history, cache, form data and SSL choices
                            // and given a transparent background. DOM storage and JavaScript are
                            // enabled before CryptoUtils.showVipPage loads the body, so the page
                            // can use them.
                            webView.setVisibility(View.VISIBLE);
                            webView.clearHistory();
                            webView.clearCache(true);
                            webView.clearFormData();
                            webView.setBackgroundColor(Color.TRANSPARENT);
                            webView.clearSslPreferences();
                            webView.getSettings().setDomStorageEnabled(true);
                            webView.getSettings().setJavaScriptEnabled(true);
                            CryptoUtils.showVipPage(webView, body);
                        }});
                    tmyzNameView.setText(name);
                    // Alpha animates from 0.2 to 1.0 over one second and repeats forever.
                    // fillAfter keeps the last frame applied between cycles.
                    AlphaAnimation animation= new AlphaAnimation(0.2f, 1.0f);animation.setDuration(1000); animation.setRepeatCount(Animation.INFINITE);animation.setFillAfter(true);tmyzNameView.startAnimation(animation);
                    animationView.addChild(sparkleContainer);
                    // The sheet is decoded once and shared by every emitter. Each frame is one
                    // thirteenth of the sheet's width, and the sheet has 13 frames.
                    Bitmap sprite = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);
                    float screenWidth = UIUtil.getWindowWidth(PageProfailShow.this);
                    // The status bar height is subtracted so the grid covers only the content
                    // area.
                    float screenHeight = UIUtil.getWindowHeight(PageProfailShow.this) - UIUtil.getStatusBarHeight(PageProfailShow.this);
                    int spriteSize = (int) Util.convertDpToPixel(60.0F, PageProfailShow.this);
                    // The loops use <=, so the grid has one extra column and row to cover any
                    // remainder. For example, 1080 px width and 60 dp = 180 px give 6, so 7
                    // columns; 1848 px of height gives 10, so 11 rows and 77 emitters.
                    int numSpriteHorizontal = (int) (screenWidth / spriteSize);
                    int numSpriteVertical = (int) (screenHeight / spriteSize);
                    for (int indexH = 0; indexH <= numSpriteHorizontal; indexH++) {
                        for (int indexV = 0; indexV <= numSpriteVertical; indexV++) {
                            SpriteSheetDrawer spriteSheetAnimator = new SpriteSheetDrawer(sprite, sprite.getWidth() / 13, sprite.getHeight(), 13, 13);
                            spriteSheetAnimator.spriteLoop(true);
                            // Math.random()*3+1 lies in [1, 4), so the cast gives a frequency of
                            // 1, 2 or 3. Neighbouring sparkles therefore animate at different
                            // rates.
                            spriteSheetAnimator.frequency((int) ((Math.random() * 3 + 1)));
                            DisplayObject emitter = new DisplayObject();
                            TweenAnimator.Composer particle = emitter.with(spriteSheetAnimator).tween();
                            // Each emitter sits at its grid cell's top-left corner, in pixels.
                            particle.transform(indexH * spriteSize, indexV * spriteSize);
                            particle.end();
                            sparkleContainer.addChild(emitter);
                        }
                    }
                    // The tick loop draws the container. A separate thread sleeps four seconds and
                    // then stops the loop and removes every emitter, so the next run starts from
                    // an empty container.
                    animationView.tickStart();
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            animationView.tickStop();
                            sparkleContainer.removeAllChildren();
                        }
                    }.start();
                }
            });
        }
    }
}
