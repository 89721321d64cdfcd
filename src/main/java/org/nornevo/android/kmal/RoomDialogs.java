package org.nornevo.android.kmal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.nornevo.R;
import org.nornevo.chatui.ContactItem;
import org.nornevo.ui.adapters.RosterAdapter;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public  class RoomDialogs {
    public static void showInviteDialog(final Activity activity,final String roomName, final String roomJid) {
        RosterAdapter adapter = new RosterAdapter(activity);


        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.Inviteafriend);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, final int position) {
                MelodyService service = MelodyService.getInstance();
                final RosterEntry entry = ((ContactItem) adapter.getItem(position)).getEntry();

                if (service.getMultiUserChats(roomName).containsKey(roomJid))
                {
                    final MultiUserChat chat = (MultiUserChat)service.getMultiUserChats(roomName).get(roomJid);

                    LayoutInflater factory = activity.getLayoutInflater();

                    final View textEntryView = factory.inflate(R.layout.set_nick_dialog,(ViewGroup) activity.findViewById(R.id.set_nick_linear));
                    final EditText inviteEdit = (EditText) textEntryView.findViewById(R.id.nick_edit);

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                    alert.setView(textEntryView);

                    alert.setTitle(R.string.Message);

                    alert.setPositiveButton(R.string.ok_a,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton){
                                    String message = inviteEdit.getText().toString();
                                    chat.invite(entry.getUser(),message);
                                }
                            });

                    alert.setNegativeButton(R.string.cancel_a,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton){
                            dialog.dismiss();
                        }
                    });

                    alert.create().show();

                }
            }
        });
        builder.create().show();

    }

    public static void showBanDialog(final Activity activity, final MultiUserChat chat, final String user) {
        LayoutInflater factory = activity.getLayoutInflater();

        final View textEntryView = factory.inflate(R.layout.set_nick_dialog,(ViewGroup) activity.findViewById(R.id.set_nick_linear));
        final EditText reasonEdit = (EditText) textEntryView.findViewById(R.id.nick_edit);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setView(textEntryView);
        builder.setTitle(R.string.Reason_a);

        builder.setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String reason = reasonEdit.getText().toString();
                    chat.banUser(user, reason);
                } catch (XMPPException e) {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_a, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public static void showKickDialog(final Activity activity, final MultiUserChat chat, final String user) {

        LayoutInflater factory = activity.getLayoutInflater();

        final View textEntryView = factory.inflate(R.layout.set_nick_dialog,(ViewGroup) activity.findViewById(R.id.set_nick_linear));
        final EditText reasonEdit = (EditText) textEntryView.findViewById(R.id.nick_edit);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setView(textEntryView);
        builder.setTitle(R.string.Reason_a);
        builder.setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String reason = reasonEdit.getText().toString();
                    chat.kickParticipant(user, reason);
                } catch (XMPPException e) {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_a, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
