/*
 * Handles a dialog choice for changing a room's subject, gated on the point balance held as text
 * in IncomingMessageListener.cachedTitle. With at least 2000 points it shows an input dialog, and
 * OK runs the activity's ChangeSubjectTask with the typed text and the connection for the
 * activity's account. With fewer points it shows the low-credit dialog, whose buy button opens the
 * purchase screen with request code 11. A balance that does not parse as an integer produces an
 * error toast instead.
 */
package org.nornevo.android.Chats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.nornevo.R;
import org.nornevo.android.kmal.service;
import org.nornevo.incoming.IncomingMessageListener;

import org.jivesoftware.smack.util.StringUtils;

class CreditCheckClickListener implements DialogInterface.OnClickListener {
    final MenuSelectionListener owner;

    CreditCheckClickListener(final MenuSelectionListener menuSelectionListener) {
        this.owner = menuSelectionListener;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        try {
            // Changing the room subject needs at least 2000 points
            if (Integer.parseInt(IncomingMessageListener.cachedTitle) >= 2000) {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.owner.activity);
                // The custom_dialog layout must hold an EditText with id edit1, since the cast and
                // setHint below depend on it.
                final View inflate = this.owner.activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
                alertBuilder.setView(inflate);
                final EditText subjectInput = (EditText) inflate.findViewById(R.id.edit1);
                // The hint is a fixed text followed by the local part of the current room jid, as
                // returned by StringUtils.parseName.
                subjectInput.setHint("\u0645\u0631\u062d\u0628\u0627 \u0628\u0643\u0645 \u0641\u064a \u063a\u0631\u0641\u0629" + StringUtils.parseName(ActivityChatDetails.ChatConstants.chatJid));
                alertBuilder.setTitle("\u0627\u0643\u062a\u0628 \u0646\u0635 \u0627\u0644\u0645\u0648\u0636\u0648\u0639");
                alertBuilder.setPositiveButton(this.owner.activity.getString(R.string.ok_a), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // The text is passed exactly as typed, with no check for empty input;
                        // ChangeSubjectTask is an inner class of the activity, hence the
                        // activity.new form, and it is started with an empty argument array.
                        CreditCheckClickListener.this.owner.activity.new ChangeSubjectTask(subjectInput.getText().toString(), ActivityChatDetails.melodyService.getConnection(CreditCheckClickListener.this.owner.activity.account)).execute(new String[0]);
                    }
                });
                // The empty listener keeps a Cancel button that only closes the dialog.
                alertBuilder.setNegativeButton(this.owner.activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                });
                alertBuilder.create().show();
            } else {
                // The later button calls replace the null ones set first, so Buy points goes to
                // the purchase screen and Cancel only dismisses.
                new AlertDialog.Builder(this.owner.activity).setIcon(R.drawable.ic_send_cancel_dnd)
                        .setTitle(this.owner.activity.getString(R.string.Lowcredit))
                        .setMessage(this.owner.activity.getString(R.string.reditpointsPleasebuypointstocontinue))
                        .setPositiveButton(this.owner.activity.getString(R.string.Buypoints), null)
                        .setNegativeButton(this.owner.activity.getString(R.string.cancel_a), null)
                        .setPositiveButton(this.owner.activity.getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // Request code 11 matches the one BuyPointsClickListener uses for the same
                        // purchase screen.
                        CreditCheckClickListener.this.owner.activity.startActivityForResult(new Intent(CreditCheckClickListener.this.owner.activity, service.class), 11);
                    }
                }).setNegativeButton(this.owner.activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                }).show();
            }
        }
        catch (NumberFormatException ex) {
            // Reached for a null or non-numeric balance; the duration value 1 is
            // Toast.LENGTH_LONG.
            ex.printStackTrace();
            Toast.makeText(this.owner.activity, "\u0647\u0646\u0627\u0643 \u0645\u0634\u0643\u0644\u0629 \u0641\u064a \u0646\u0642\u0627\u0637\u0643 \u064a\u0631\u062c\u0649 \u0645\u0631\u0627\u062c\u0639\u0629 \u0627\u0644\u0627\u062f\u0627\u0631\u0629", 1).show();
        }
    }
}
