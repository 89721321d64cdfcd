/*
 * The screen looks up the joined MultiUserChat in the service's map, using the account and jid
 * extras. It fills in the current subject and sends the edited text on the service's executor, off
 * the main thread. Both the success and the error path are posted back through service.post,
 * because finish and Toast must run on the main thread.
 */
package org.nornevo.android.room;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Changes the subject of a joined room (extras "account" and "jid"). The request runs on the
 * service's executor; the screen closes when the room accepts it and shows the error otherwise.
 */
public class SubjectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);
        setTitle(R.string.room_subject);

        final MelodyService service = MelodyService.getInstance();
        // get returns null when the room is not joined on that account; that case is handled just
        // below.
        final MultiUserChat muc = service.getMultiUserChats(getIntent().getStringExtra("account"))
                .get(getIntent().getStringExtra("jid"));
        final EditText subjectEdit = (EditText) findViewById(R.id.subject_edit);
        Button saveButton = (Button) findViewById(R.id.subject_save);
        // With no room, the screen stays open with the Save button disabled and no listener
        // attached.
        if (muc == null) {
            saveButton.setEnabled(false);
            return;
        }
        // getSubject is null until the room has reported a subject, and then the field is left
        // empty.
        if (muc.getSubject() != null) {
            subjectEdit.setText(muc.getSubject());
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the main thread before the hand-off, so the worker never
                // touches the view; an empty string is sent as it is.
                final String subject = subjectEdit.getText().toString();
                service.execute(new Runnable() {
                    public void run() {
                        try {
                            // changeSubject blocks until the room accepts the change or throws
                            // XMPPException, which is why it runs on the executor.
                            muc.changeSubject(subject);
                            service.post(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                        } catch (final XMPPException e) {
                            service.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(SubjectActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
