/*
 * Handles the discover button of the room dialog: it starts a DiscoverVisitorsTask for the clicked
 * room on the owning fragment, then closes the dialog. If starting the task throws a
 * RuntimeException, a short "room not available" toast appears instead.
 */
package org.nornevo.android.room;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import org.nornevo.R;

class DiscoverClickListener implements View.OnClickListener {
    private final RoomItemClickListener listener;
    private final RoomItem item;
    private final AlertDialog dialog;

    DiscoverClickListener(RoomItemClickListener listener, RoomItem item, AlertDialog dialog) {

        this.listener = listener;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            listener.fragment.new DiscoverVisitorsTask(item).execute();
            // Reached only when execute returned normally, so on failure the dialog stays open
            // behind the toast.
            dialog.cancel();
        } catch (RuntimeException e) {
            Toast.makeText(listener.fragment.getActivity(), listener.fragment.getString(R.string.Roomnotavailable), Toast.LENGTH_SHORT).show();
        }
    }
}
