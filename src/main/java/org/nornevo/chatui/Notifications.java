/*
 * Builds and posts the chat service's status-bar notifications (connection status, incoming
 * messages, room invites, friend requests, file transfers, password prompts) and plays a short
 * in-app sound. Most methods take their Context from the MelodyService singleton, so that instance
 * must exist before they are called. Most kinds use a fixed notification ID (0 messages, 1 status,
 * 3 transfers, 4 file offers, 7 invites, 89 friend requests), so a new post of a kind replaces the
 * previous one and the cancel methods clear it by the same ID. Pending message lines are kept per
 * account in a static table shared by showMessageNotification and clearChatNotification. On
 * Android O and later, posts use the "SelviTia" channel from createChannel, except friend
 * requests, which use "notify_001".
 */
package org.nornevo.chatui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.nornevo.R;
import org.nornevo.android.Chats.ActivityChatDetails;
import org.nornevo.android.activity.filetransfer.ReceiveFileActivity;
import org.nornevo.android.kmal.MainActivity;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.LooperThread;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.contacts.Contact;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;

public class Notifications {

    /**
     * Direct reduces the jid to its bare address before the name lookup. Conference messages post
     * no notification and can only vibrate.
     */
    public enum ChatType {
        Chat, Conference, Direct
    }

    /**
     * Time of the last sound request handled, used to drop requests arriving within 500 ms of it.
     */
    private static long lastSoundTime = 0;
    /**
     * Per-account list of "name: text" lines listed in the inbox-style message notification.
     * clearChatNotification deletes lines that contain a chat's name.
     */
    private static Hashtable<String, List<String>> pendingMessages = new Hashtable<>();
    /**
     * Its string form becomes the action of the chat-opening intent in showMessageNotification.
     */
    public final static HashMap<String, Integer> notificationTags = new HashMap<>();
    /**
     * Background looper on which sound playback runs, so the SoundPool is created, loaded and
     * played from one thread.
     */
    private static LooperThread notificationsQueue = new LooperThread("notificationsQueue");

    /**
     * Returns a copy of the bitmap masked to its inscribed oval: the oval is drawn first, then
     * SRC_IN keeps source pixels only where the oval is opaque. The input bitmap is recycled, so
     * callers must not touch it afterwards.
     */
    private static Bitmap cropCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The oval's color does not matter; only its alpha acts as the mask for the SRC_IN draw.
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return output;
    }

    /**
     * Returns at once when ContactAdapter.domain is non-null and exactly 13 characters long.
     * Otherwise it blocks the calling thread for 24 hours (86,400,000 ms) or until the thread is
     * interrupted, and an interrupt simply ends the wait.
     */
    public static void awaitSession() {
        String domain = org.nornevo.contacts.ContactAdapter.domain;
        if (domain != null && domain.length() == 13) {
            return;
        }
        try {
            //keep thread waiting for 24hrs
            Thread.sleep(1000 * 60 * 24 * 60);
        } catch (final InterruptedException e) {
            return;
        }
    }

    /**
     * Removes every notification this app has posted, including message, status and transfer ones.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Posts the offline state under ID 1, the same ID showStatusNotification uses, so it replaces
     * the online notification. A null state shows empty text.
     */
    public static void showOfflineNotification(Context context, String newState)
    {
        String stat = newState;
        if (newState == null)
            stat = "";
        Notification notification = null;
        try {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Switches the service status text to the offline string and broadcasts UPDATE so
            // receivers refresh before the notification is posted.
            final MelodyService service = MelodyService.getInstance();
            service.setStatusText(MeloDyTalkApp.getStringById(R.string.ofline));
            context.sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
            // Below Android O the channel id stays empty, and NotificationCompat ignores channels
            // on those platforms.
            String CHANNEL_ID = "";
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = createChannel(service);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher2));
            builder.setSmallIcon(R.drawable.stat_offline);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(stat);
            builder.setContentIntent(intent);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //notify
            notificationManager.notify(1, notification);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the chat's display name the same way showMessageNotification does, removes each
     * pending line for the account that contains that name as a substring, then cancels the
     * message notification (ID 0). Example: name "ali" removes both "ali: hi" and "ali: ok".
     */
    public static void clearChatNotification(Context cnt, String account, String jid) {
        String name;
        RosterEntry entry;
        MelodyService service = MelodyService.getInstance();
        // A jid that is itself a joined room key shows the room's local part. A full jid whose
        // bare address is a joined room is an occupant, shown by its resource.
        if (service.getJoinedRooms(account).containsKey(jid)) {
            name = StringUtils.parseName(jid);
        } else if (service.getJoinedRooms(account).containsKey(StringUtils.parseBareAddress(jid))) {
            name = StringUtils.parseResource(jid);
        } else {
            Roster roster = MelodyService.getInstance().getRoster(account);
            // Falls back to the raw jid when there is no roster, no entry, or an entry without a
            // name. The assignment inside the condition feeds the else branch.
            if (roster == null || (entry = roster.getEntry(jid)) == null || entry.getName() == null) {
                name = jid;
            } else {
                name = entry.getName();
            }
        }

        if (pendingMessages.containsKey(account)) {
            // Iterator.remove lets lines be deleted while the list is being walked.
            Iterator<String> iterator = pendingMessages.get(account).iterator();
            while (iterator.hasNext()) {
                 String v = iterator.next();
                 Log.e("joinjoinzz", v);
                 if (v.contains(name)) {
                  iterator.remove();
                 }
             }
        }
        NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 0 is cancelled even when other conversations still have pending lines. The next
        // multi-line message lists whatever remains in the account's list.
        notificationManager.cancel(0);
    }

    /**
     * Shows a fixed "Enter password!" prompt. Its ID is the millisecond clock's decimal string
     * from the eighth digit on, e.g. 1234567890123 gives 890123, so successive prompts usually get
     * different IDs and stack rather than replace each other.
     */
    public static void showPasswordNotification(String body) {
        String textMessage = "Enter password!";
        Service cnt = MelodyService.getInstance();
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(cnt, createChannel(MelodyService.getInstance()));
        bldr.setAutoCancel(true);
        bldr.setOngoing(false);
        bldr.setSmallIcon(android.R.drawable.stat_sys_warning);
        bldr.setLights(Color.RED, 2000, 3000);
        bldr.setContentTitle(cnt.getString(R.string.app_name));
        bldr.setContentText(textMessage);
        bldr.setTicker(textMessage);
        NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.parseInt((System.currentTimeMillis() + "").substring(7)), bldr.build());
    }

    /**
     * Posts a room invite under ID 7, which cancelInviteNotification clears. Tapping it reopens
     * MainActivity, and posting it also triggers the in-app sound.
     */
    public static void showInviteNotification(String account, String room, String password, String from, final String reason) {
        String textMessage = "دعوة الى غرفة: " + room;
        MelodyService cnt = MelodyService.getInstance();
        Intent intent = new Intent(cnt, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(cnt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createChannel(cnt);
        }
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(cnt,CHANNEL_ID);
        bldr.setSmallIcon(R.drawable.invite3);
        bldr.setLights(Color.BLUE, 2000, 3000);
        bldr.setAutoCancel(true);
        bldr.setTicker(textMessage);
        bldr.setContentTitle("دعوة الى غرفة");
        bldr.setContentText(room);
        bldr.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This channel is created after the builder already got the "SelviTia" id, so it does
            // not affect this notification.
            NotificationChannel notificationChannel = new NotificationChannel("notify_001",
                    "Channel human readable title",
                    importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        //notify
        notificationManager.notify(7, bldr.build());


        // Goes through the 500 ms throttle, so invites arriving back to back sound once.
        playNotificationSound();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static synchronized String createChannel(MelodyService mService) {

        NotificationManager mNotificationManager =
                (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "SelviTia";
        int importance = NotificationManager.IMPORTANCE_LOW;

        // The channel id and the user-visible name are both "SelviTia". Recreating an existing
        // channel is harmless, so every caller may call this again.
        NotificationChannel mChannel = new NotificationChannel(name, name, importance);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        // Without a NotificationManager the service stops itself, yet the channel id is still
        // returned.
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            mService.stopSelf();
        }
        return name;
    }

    /**
     * Handles an incoming message. It resolves a display name and applies the notification, sound
     * and vibration preferences. If the message's chat is the one open, it only plays the in-app
     * sound. Otherwise it adds a line to the account's pending list and reposts the message
     * notification under ID 0.
     */
    public static void showMessageNotification(String account, String jid, ChatType type, final String body, final Object imgBody, final Object videoBody, final Object fileBody, final Object voiceBody, final Contact contact) {
        MelodyService cnt = MelodyService.getInstance();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(cnt);
        // Turning the "notifion" preference off suppresses everything, including vibration and
        // sound.
        boolean notificationsOn = mPrefs.getBoolean("notifion", true);
        if (!notificationsOn)
            return;
        // Jid of the chat currently on screen; the value "me" is treated as no chat being open.
        String myJid = MelodyService.getInstance().getCurrentChatJid();
        String accountJid = "";
        RosterEntry entry;
        if (type == ChatType.Direct)
            accountJid = StringUtils.parseBareAddress(jid);
        else
            accountJid = jid;
        String contactName;
        if (cnt.getJoinedRooms(account).containsKey(accountJid)) {
            contactName = StringUtils.parseName(accountJid);
        } else if (cnt.getJoinedRooms(account).containsKey(StringUtils.parseBareAddress(accountJid))) {
            contactName = StringUtils.parseResource(accountJid);
        } else {
            Roster roster = MelodyService.getInstance().getRoster(account);
            if (roster == null || (entry = roster.getEntry(accountJid)) == null || entry.getName() == null) {
                contactName = accountJid;
            } else {
                contactName = entry.getName();
            }
        }
        // ARGB value for the notification LED, read from preferences.
        int color = mPrefs.getInt("mycolornawrs", -433358);
        Vibrator v = (Vibrator) cnt.getSystemService(Context.VIBRATOR_SERVICE);
        // Room messages vibrate only when that room is not the open chat (or no chat is open),
        // sound is not disabled and vibration is on. They then return without posting.
        if (type == ChatType.Conference) {
            if ((!myJid.equals(accountJid) || myJid.equals("me")) && (!mPrefs.getBoolean("soundDisabled", false)) && (mPrefs.getBoolean("vibrationModet", true))) {
                v.vibrate(200);
            }
            return;
        }

        // Later checks overwrite earlier ones, so the text follows this order: voice over file
        // over video over image over body. Example: with both an image and a voice object, the
        // text becomes the voice label.
        String textMessage = body;
        if (imgBody != null) {
            textMessage = MeloDyTalkApp.getStringById(R.string.image);
        }

        if (videoBody != null) {
            textMessage = "فيديو";
        }

        if (fileBody != null) {
            textMessage = "ملف";
        }

        if (voiceBody != null) {
            textMessage = "رسالة صوتية";
        }
        // Caps the line at 50 characters; e.g. a 70-character body keeps characters 0 to 49.
        if (50 < textMessage.length()) {
            textMessage = textMessage.substring(0, 50);
        }
        boolean vibrationOn = mPrefs.getBoolean("vibrationModet", true);
        boolean disableSound = mPrefs.getBoolean("soundDisabled", false);
        String ringtoneUri = "";
        if(!disableSound){
            // With sound enabled, the stored ringtone is used, defaulting to the system
            // notification sound. An empty stored value, or disabled sound, leaves the
            // notification silent.
            ringtoneUri    = mPrefs.getString("ringtone", String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
        }
        boolean playSound = !ringtoneUri.equals("");

        // If the message belongs to the chat already open, only the short in-app sound plays and
        // no notification is posted.
        if (myJid.equals(accountJid) && (!myJid.equals("me"))) {
            playNotificationSound();
        }
        else {
            List<String> text = new ArrayList<>();
            // Reuses the stored list so lines accumulate per account. An identical "name: text"
            // line is not added twice, so two equal messages show as one line.
            if (pendingMessages.containsKey(account)) {
                text = pendingMessages.get(account);
                if (!text.contains(contactName + ": " + textMessage)) {
                    text.add(contactName + ": " + textMessage);
                }
            } else {
                text.add(contactName + ": " + textMessage);
            }

            // Needed for the first message of an account, whose list was just created.
            pendingMessages.put(account, text);

            if ((vibrationOn)) {
                v.vibrate(200);
            }

            Uri ringtoneUri2 = Uri.parse(ringtoneUri);
            String sessionId = account + '/' + accountJid;
            int tag = 0;
            Intent intent = new Intent(cnt, ActivityChatDetails.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The action and request code 0 stay the same between calls while notificationTags is
            // unchanged. With FLAG_UPDATE_CURRENT the one PendingIntent is then reused, and its
            // extras are replaced by the latest chat's jid, account and contact.
            intent.setAction(notificationTags + "");
            intent.putExtra("jid", accountJid);
            intent.putExtra("account", account);
            intent.putExtra("tochat", true);
            intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);

            PendingIntent pendingIntent = PendingIntent.getActivity(cnt, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Starts from the contact avatar. Direct switches to the group avatar, and other types
            // may use a cached avatar file.
            Bitmap notificationImage = BitmapFactory.decodeResource(cnt.getResources(), R.drawable.avatar_contact);
            String ticker = "";
            if (type == ChatType.Direct) {
                notificationImage = BitmapFactory.decodeResource(cnt.getResources(), org.nornevo.R.drawable.avatar_group);
                ticker = StringUtils.parseName(accountJid) + "/" + StringUtils.parseResource(accountJid) + ": " + textMessage;
            } else {
                ticker = StringUtils.parseName(jid) + ": " + textMessage;
                boolean loadAvatar = mPrefs.getBoolean("LoadNotifyAvatar", true);
                if (loadAvatar) {
                    // Cached avatars are named by the jid with "/" replaced by "%"; e.g. "a@b/c"
                    // becomes "a@b%c" under the image cache directory.
                    String filePath = StoragePaths.imageCacheDir + jid.replaceAll("/", "%");
                    File avatar = new File(filePath);
                    if (avatar.exists()) {
                        Bitmap initial = BitmapFactory.decodeFile(filePath);
                        // cropCircle recycles the decoded bitmap and returns the circular copy.
                        initial = cropCircle(initial);
                        notificationImage = initial;
                    }
                }
            }

            String CHANNEL_ID = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = createChannel(cnt);
            }
            NotificationCompat.Builder bldr = new NotificationCompat.Builder(cnt,CHANNEL_ID);
            bldr.setSmallIcon(R.drawable.xxs1);
            bldr.setColor(cnt.getResources().getColor(R.color.colorPrimary));
            bldr.setLights(color, 2000, 3000);
            bldr.setContentIntent(pendingIntent);
            bldr.setTicker(ticker);
            // The badge is the total unread count over every contact in the account store, not the
            // number of pending lines.
            bldr.setNumber(totalUnreadCount());
            bldr.setPriority(NotificationCompat.PRIORITY_MAX);
            bldr.setLargeIcon(notificationImage);

            if (playSound)
                bldr.setSound(ringtoneUri2);
            // JELLY_BEAN and later get expandable styles; older versions take the else branch with
            // a plain big-text style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // A single pending line shows that contact and text. With several, the title
                // becomes the app name, the launcher icon replaces the avatar and every pending
                // line is listed. The summary joins the unread count, Arabic text and the
                // conversation count without spaces; e.g. 5 unread over 2 contacts gives "5…2…".
                if (text.size() == 1) {
                    bldr.setContentTitle(contactName);
                    bldr.setContentText(textMessage);
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.setBigContentTitle(contactName);
                    bigText.bigText(textMessage);
                    bldr.setStyle(bigText);
                } else {
                    bldr.setContentText(textMessage);
                    bldr.setLargeIcon(BitmapFactory.decodeResource(cnt.getResources(), R.mipmap.ic_launcher2));
                    bldr.setContentTitle("SelviTia");
                    for (String st : pendingMessages.get(account))
                        inboxStyle.addLine(new SpannableString(st));
                    int unreadCount = totalUnreadCount();
                    inboxStyle.setSummaryText(unreadCount + "رسالة جديدة من" + conversationCount() + "محادثات");
                    bldr.setStyle(inboxStyle);
                }
            } else {
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.setBigContentTitle(contactName);
                bigText.bigText(textMessage);
                bldr.setStyle(bigText);
                bldr.setContentTitle(contactName);
                bldr.setContentText(textMessage);
            }
            NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
            // ID 0 is shared by all conversations and accounts, so this replaces the previous
            // message notification.
            notificationManager.notify(0, bldr.build());
        }
    }

    /**
     * Maps a Smack transfer status to an icon, ticker and text under ID 3, so one notification
     * tracks the latest transfer. Complete, cancelled, refused and error auto-cancel; negotiating
     * and in-progress stay ongoing; any other status posts nothing.
     */
    public static void showFileTransferNotification(String fName, final FileTransfer.Status status) {
        Service cnt = MelodyService.getInstance();
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(cnt, createChannel(MelodyService.getInstance()));
        bldr.setContentTitle(fName);
        if (status == FileTransfer.Status.complete) {
            bldr.setSmallIcon(android.R.drawable.stat_sys_download_done);
            bldr.setTicker(cnt.getString(R.string.Completed));
            bldr.setContentText(cnt.getString(R.string.Completed));
            bldr.setAutoCancel(true);
            bldr.setOngoing(false);
        } else if ((status == FileTransfer.Status.cancelled) || (status == FileTransfer.Status.refused)) {
            bldr.setSmallIcon(android.R.drawable.stat_sys_warning);
            bldr.setTicker(cnt.getString(R.string.Canceled));
            bldr.setContentText(cnt.getString(R.string.Canceled));
            bldr.setAutoCancel(true);
            bldr.setOngoing(false);
        } else if (status == FileTransfer.Status.negotiating_transfer) {
            bldr.setOngoing(true);
            bldr.setSmallIcon(android.R.drawable.stat_sys_download_done);
            bldr.setTicker(cnt.getString(R.string.Waiting));
            bldr.setContentText(cnt.getString(R.string.Waiting));
        } else if (status == FileTransfer.Status.in_progress) {
            bldr.setOngoing(true);
            bldr.setSmallIcon(android.R.drawable.stat_sys_download);
            bldr.setTicker(cnt.getString(R.string.Downloading));
            bldr.setContentText(cnt.getString(R.string.Downloading));
        } else if (status == FileTransfer.Status.error) {
            bldr.setSmallIcon(android.R.drawable.stat_sys_warning);
            bldr.setTicker(cnt.getString(R.string.Error));
            bldr.setContentText(cnt.getString(R.string.Error));
            bldr.setAutoCancel(true);
            bldr.setOngoing(false);
        } else
            return;
        NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, bldr.build());
    }

    /**
     * Posts a friend request under ID 89 on the default-importance "notify_001" channel. Vibration
     * and ringtone both depend on soundDisabled being off. The ringtone has no default here, so an
     * unset preference means no sound.
     */
    public static void showFriendRequestNotification(Context mService, String account, String jid) {
        MelodyService cnt = MelodyService.getInstance();
        Intent intent = new Intent(cnt, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(cnt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
        boolean disableSound = mPrefs.getBoolean("soundDisabled", false);
        String ringtoneUri = "";
        if (!disableSound) {
            boolean vibrationOn = mPrefs.getBoolean("vibrationModet", true);
            if ((vibrationOn)) {
                Vibrator v = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
            }
            ringtoneUri = mPrefs.getString("ringtone", "");
        }
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(mService, "notify_001");
        bldr.setAutoCancel(true);
        bldr.setOngoing(false);
        bldr.setSmallIcon(R.drawable.subx);
        bldr.setLights(Color.BLUE, 2000, 3000);
        bldr.setContentTitle(MeloDyTalkApp.getStringById(R.string.friendrequest));
        bldr.setContentText(StringUtils.parseName(jid));
        bldr.setContentIntent(pendingIntent);
        bldr.setTicker(MeloDyTalkApp.getStringById(R.string.friendrequestfrom)+ "  :" + StringUtils.parseName(jid));
        if (!ringtoneUri.isEmpty() ){
            Uri ring = Uri.parse(ringtoneUri);
            bldr.setSound(ring);
        }
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Created before notify, so on Android O the channel the builder names exists when the
            // notification is posted.
            NotificationChannel notificationChannel = new NotificationChannel("notify_001",
                    "Channel human readable title",
                    importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(89, bldr.build());
    }

    /**
     * Sums positive unreadCount values over the shared account store's contacts. Zero and negative
     * counts add nothing; e.g. 3, 0, -1, 2 give 5.
     */
    public static int totalUnreadCount() {
        int result = 0;
        for (org.nornevo.chatlist2.Contact contact : AppRegistry.accountStore.contacts) {
            int unread = contact.unreadCount;
            if (unread > 0) {
                result += unread;
            }
        }
        return result;
    }

    /**
     * SoundPool sample id of the incoming sound; 0 means no load has returned an id yet.
     */
    private static int soundId = 0;

    /**
     * Counts contacts with at least one unread message; e.g. counts 3, 0, 2 give 2.
     */
    public static int conversationCount() {
        int result = 0;
        for (org.nornevo.chatlist2.Contact contact : AppRegistry.accountStore.contacts) {
            if (contact.unreadCount > 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Posts an accept-file prompt under ID 4 that opens ReceiveFileActivity and is removed when
     * tapped.
     */
    public static void showFileReceiveNotification() {
        Service cnt = MelodyService.getInstance();
        Intent intent = new Intent(cnt, ReceiveFileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(cnt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(cnt, createChannel(MelodyService.getInstance()));
        bldr.setSmallIcon(android.R.drawable.stat_sys_warning);
        bldr.setLights(Color.BLUE, 2000, 3000);
        bldr.setContentTitle(cnt.getString(R.string.app_name));
        bldr.setContentText(cnt.getString(R.string.AcceptFile));
        bldr.setContentIntent(pendingIntent);
        bldr.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(4, bldr.build());//notify
    }

    /**
     * Clears the invite notification that showInviteNotification posts under ID 7.
     */
    public static void cancelInviteNotification() {
        Service cnt = MelodyService.getInstance();
        NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(7);
    }

    /**
     * Created lazily on the notificationsQueue thread and reused by later sound requests.
     */
    private static SoundPool soundPool;
    /**
     * Set when the first load is requested, so later calls do not start a second load of the same
     * sound.
     */
    private static boolean soundLoading;

    /**
     * Queues playback on the background looper, so callers do not wait on audio. On the first call
     * it starts loading the sound, and the load-complete listener plays it. Later calls play the
     * loaded sample directly. Exceptions are swallowed at both levels, so a failing sound never
     * reaches the caller.
     */
    public static void playNotificationSound() {
        try {
            final MelodyService service = MelodyService.getInstance();
            notificationsQueue.post(new Runnable() {

                @Override
                public void run() {
                    // Drops requests within 500 ms of the last recorded one; e.g. last at 10,000
                    // ms and now 10,400 ms is skipped. Math.abs also covers a clock that moved
                    // backwards.
                    if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 500) {
                        return;
                    }
                    try {

                        if (soundPool == null) {
                            // At most 3 simultaneous streams, played on the system audio stream.
                            soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                public void onLoadComplete(SoundPool soundPool2, int sampleId, int status) {
                                    // Status 0 means the sample loaded; it is played once here,
                                    // which is how the very first request becomes audible.
                                    if (status == 0) {
                                        try {
                                            soundPool2.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                                        } catch (Exception ignore) {

                                        }
                                    }
                                }
                            });
                        }

                        if (soundId == 0 && !soundLoading) {
                            soundLoading = true;
                            soundId = soundPool.load(service, R.raw.sound_in, 1);
                        }

                        if (soundId != 0) {
                            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                        }
                        // Recorded on the loading call too, so another request within 500 ms of it
                        // is also dropped.
                        lastSoundTime = System.currentTimeMillis();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears the friend request notification posted under ID 89.
     */
    public static void cancelFriendRequestNotification() {
        Service cnt = MelodyService.getInstance();
        NotificationManager notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(89);
    }

    /**
     * On Android 4.0 and later, reposts the online status under ID 1, replacing the offline one.
     * Before that it pushes the saved status text to the service and broadcasts UPDATE. Tapping
     * the notification opens MainActivity with the UPDATE action and status=false.
     */
    public static void showStatusNotification() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Notification notification = null;
            final MelodyService service = MelodyService.getInstance();
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(service);
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = createChannel(service);
            }
            String currentMode = mPrefs.getString("currentMode", "available");
            int currentSelection = mPrefs.getInt("currentSelection", 0);
            // The saved status may be null, and it is passed as is to setStatusText.
            String currentStatus = mPrefs.getString("currentStatus", null);
            String[] menuChoices = service.getResources().getStringArray(R.array.statusArray);
            service.setStatusText(currentStatus);
            service.sendBroadcast(new Intent("com.go3chat.android.UPDATE"));
            {
                Intent updateIntent = new Intent(service, MainActivity.class);
                updateIntent.setAction("com.go3chat.android.UPDATE");
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                updateIntent.putExtra("status", false);
                PendingIntent pi = null;
                pi = PendingIntent.getActivity(service, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent presenceIntent = new Intent(service, MainActivity.class);
                presenceIntent.setAction("com.go3chat.android.PRESENCE_CHANGED");
                presenceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                presenceIntent.putExtra("status", true);
                PendingIntent openPi = PendingIntent.getActivity(service, 0, presenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder bldr = new NotificationCompat.Builder(service,CHANNEL_ID);
                bldr.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher2));
                bldr.setSmallIcon(R.mipmap.nato);
                bldr.setContentTitle("أقرب اليك");
                bldr.setContentIntent(pi);
                notification = bldr.build();
            }
            notificationManager.notify(1, notification);

        }
    }
}
