/*
 * Handles taps on the chat screen's navigation menu by switching on the item id. Each known item
 * starts an activity, opens a dialog, changes a preference or changes the chat's stored data. The
 * current account comes from MelodyService and the chat JID from
 * ActivityChatDetails.ChatConstants. Dialog buttons go to small listener classes, which reach the
 * screen through this object's activity field. After a known item the drawer is closed if open and
 * true is returned. An unknown id returns false and leaves the drawer as is.
 */
package org.nornevo.android.Chats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.appeaser.sublimenavigationviewlibrary.OnNavigationMenuEventListener;
import com.appeaser.sublimenavigationviewlibrary.SublimeBaseMenuItem;

import java.util.ArrayList;

import org.nornevo.R;
import org.nornevo.android.kmal.DataFormActivity;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.RoomDialogs;
import org.nornevo.android.room.Owner;
import org.nornevo.android.room.SubjectActivity;
import org.nornevo.android.utils.CryptoUtils;
import org.nornevo.ui.adapters.ConversationAdapter;
import org.nornevo.chatlist2.ChatListFragment;
import org.nornevo.incoming.IncomingMessageListener;
import org.nornevo.incoming.RoomOccupantListener;

import org.jivesoftware.smack.util.StringUtils;

class MenuSelectionListener implements OnNavigationMenuEventListener {

    /**
     * The chat screen this listener acts on; the dialog listeners created below read it through
     * this field.
     */
    final ActivityChatDetails activity;
    MenuSelectionListener(ActivityChatDetails details){
        activity=details;
    }
    @Override
    public boolean onNavigationMenuEvent(OnNavigationMenuEventListener.Event event, SublimeBaseMenuItem menuItem) {
        switch (menuItem.getItemId()) {


            // Opens DataFormActivity for the current account and chat JID, with muc set to true.
            case R.id.text_with_badge_item_1:
                Intent i = new Intent(activity, DataFormActivity.class);
                i.putExtra("account", MelodyService.currentAccount);
                i.putExtra("group", ActivityChatDetails.ChatConstants.chatJid);
                i.putExtra("muc", true);
                activity.startActivity(i);
                break;
            // Lists the ConversationAdapter's items in a dialog; a tap goes to ChatSelectListener,
            // which gets this listener and the same adapter.
            case R.id.text_with_badge_item_11:

                final android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
                mBuilder.setTitle(activity.getString(R.string.Unreadmessages));


                final ConversationAdapter arrayAdapter = new ConversationAdapter(activity);


                mBuilder.setAdapter(arrayAdapter, new ChatSelectListener(this, arrayAdapter));

                mBuilder.create().show();


                break;


            // The chosen image comes back to the activity under request code 68; the background
            // dialog's picker uses 94, so the two results arrive with different codes.
            case R.id.text_with_badge_item_15:
                Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
                pickImage.setType("image/*");
                activity.startActivityForResult(Intent.createChooser(pickImage, null), 68);

                break;
            case R.id.text_with_badge_item_2:
                Intent intent2 = new Intent(activity, Owner.class);
                intent2.putExtra("account", MelodyService.currentAccount);
                intent2.putExtra("group", ActivityChatDetails.ChatConstants.chatJid);

                activity.startActivity(intent2);
                break;


            case R.id.file_audio:
                // CryptoUtils.majd18(2) supplies the prefix and the local part of the chat JID
                // from StringUtils.parseName is appended. If no app handles the ACTION_VIEW
                // intent, startActivity throws ActivityNotFoundException.
                String audioPage = CryptoUtils.majd18(2) + StringUtils.parseName(ActivityChatDetails.ChatConstants.chatJid);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(audioPage));
                activity.startActivity(browserIntent);
                break;


            case R.id.text_with_badge_item_3:
                Intent intent3 = new Intent(activity, SubjectActivity.class);
                intent3.putExtra("account", MelodyService.currentAccount);
                intent3.putExtra("jid", ActivityChatDetails.ChatConstants.chatJid);
                activity.startActivity(intent3);
                break;


            case R.id.text_with_badge_item_4:
                RoomDialogs.showInviteDialog(activity, MelodyService.currentAccount, ActivityChatDetails.ChatConstants.chatJid);

                break;
            case R.id.hide_sub:

                // The item's checked state at event time picks the branch: checked turns effects
                // off, unchecked turns them on. Both branches save hide_sub through the service
                // and isWebviewDisabled in webview_prefs, and set the static flag that
                // showWebviewWithQueue checks first.
                if (menuItem.isChecked()) {
                    ActivityChatDetails.melodyService.savePreference("hide_sub", true);

                    activity.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("isWebviewDisabled", true)
                            .apply();
                    ActivityChatDetails.isWebviewDisabled = true;
                    // The notification view and its flags are reset only if the view is found.
                    // Removing the pending hide runnable keeps the old timer from firing later.
                    WebView webview = (WebView) activity.findViewById(R.id.webview_notification);
                    if (webview != null) {
                        webview.setVisibility(View.GONE);
                        ActivityChatDetails.isWebviewVisible = false;

                        ActivityChatDetails.isWebviewShowing = false;
                        ActivityChatDetails.shouldRestoreOnResume = false;
                        ActivityChatDetails.savedWebviewUrl = null;

                        ActivityChatDetails.webviewHandler.removeCallbacks(ActivityChatDetails.currentHideRunnable);

                        Toast.makeText(activity, "تم أيقاف عرض التأثيرات ✅", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Turning display back on shows nothing now; the next showWebviewWithQueue
                    // call will show a page.
                    ActivityChatDetails.melodyService.savePreference("hide_sub", false);


                    activity.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("isWebviewDisabled", false)
                            .apply();
                    ActivityChatDetails.isWebviewDisabled = false;

                    Toast.makeText(activity, "تم تفعيل عرض التأثيرات ✅", Toast.LENGTH_SHORT).show();


                }


                // Runs in both branches: activity.webView is hidden and gets a new
                // ChatWebViewClient and a transparent background.
                activity.webView.setVisibility(View.GONE);

                ActivityChatDetails.melodyService.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

                activity.webView.setWebViewClient(activity.new ChatWebViewClient());

                activity.webView.setBackgroundColor(Color.TRANSPARENT);

                break;

            case R.id.imgnew:

                // Each button is set twice. AlertDialog.Builder keeps the last setting, so
                // PickImageListener and ResetBackgroundListener are the handlers that run.
                new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.ic_edited)
                        .setTitle(activity.getString(R.string.Changehechatbackground))

                        .setPositiveButton(activity.getString(R.string.Pictures), null)//setting null as onclick listener on creating..
                        .setNegativeButton(activity.getString(R.string.Restoreold), null)
                        .setPositiveButton(activity.getString(R.string.Pictures), new PickImageListener(this))
                        .setNegativeButton(activity.getString(R.string.Restoreold), new ResetBackgroundListener(this))
                        .show();


                break;


            case R.id.namemawrs:

                activity.openNameSettings(activity, MelodyService.currentAccount, ActivityChatDetails.ChatConstants.chatJid);


                break;


            case R.id.remove_audio:


                // The message shows IncomingMessageListener.slotEight as the cost. OK only leads
                // to RemoveAudioConfirmListener's points check, not straight to removal.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle("تنبيه");
                builder.setMessage("تكلفة حذف الأغنية " + IncomingMessageListener.slotEight + " نقطة");
                builder.setPositiveButton(activity.getString(R.string.ok_a), new RemoveAudioConfirmListener(this));

                builder.setNegativeButton(activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();


                break;


            case R.id.send_audio:


                // Same flow for upload: slotSeven is shown as the cost and OK goes to
                // AudioPickClickListener.
                AlertDialog.Builder uploadBuilder = new AlertDialog.Builder(activity);

                uploadBuilder.setTitle("تنبيه");
                uploadBuilder.setMessage("تكلفة رفع الأغنية " + IncomingMessageListener.slotSeven + " نقطة");
                uploadBuilder.setPositiveButton(activity.getString(R.string.ok_a), new AudioPickClickListener(this));

                uploadBuilder.setNegativeButton(activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                uploadBuilder.show();


                break;


            case R.id.text_with_badge_item_51:


                // Archives this chat; its snackbar shows on the screen's coordinator layout.
                new ChatListFragment.ArchiveChatTask(activity, ActivityChatDetails.ChatConstants.chatJid, activity.coordinator).execute();
                break;
            case R.id.text_with_badge_item_513:


                // Clears the stored messages. The activity is then restarted on the same JID, so
                // the new screen loads the empty list.
                ActivityChatDetails.melodyService.setMessages(MelodyService.currentAccount, ActivityChatDetails.ChatConstants.chatJid, new ArrayList<>());
                Intent reopen = new Intent(activity, ActivityChatDetails.class);
                reopen.putExtra("jid", ActivityChatDetails.ChatConstants.chatJid);
                activity.startActivity(reopen);
                // Finishing after starting the new instance removes the old screen, so Back does
                // not return to the list from before the clear.
                activity.finish();
                break;
            case R.id.text_with_badge_item_6:


                // finish() only schedules the close, so the service removal and cache removal
                // below still run in this call.
                activity.finish();
                ActivityChatDetails.melodyService.removeChat(MelodyService.currentAccount, ActivityChatDetails.ChatConstants.chatJid);

                RoomOccupantListener.cache.remove(ActivityChatDetails.ChatConstants.chatJid);
                break;


            default:
                return false;
        }

        // Reached after every handled item, including the ones that finished the activity.
        if (activity.drawer.isDrawerOpen(Gravity.START)) {
            activity.drawer.closeDrawer(Gravity.START);
        }


        return true;


    }
}
