/*
 * Builds one Android view per data-form field, then turns the entered values into an answer form
 * and sends it back. onCreate chooses the mode from the extras, and through run() fetches on a
 * worker thread a registration form, an ad-hoc command stage or a room configuration form.
 * Registration without a data form is turned into text fields. showForm rebuilds the views and
 * keeps each input under its field variable; answer() reads them back, and submit() sends the
 * answer the way the form came. After each step the form is shown again, or the screen closes when
 * none remains.
 */
package org.nornevo.android.kmal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.commands.RemoteCommand;
import org.jivesoftware.smackx.muc.MultiUserChat;

import org.nornevo.R;

/**
 * Shows an XMPP data form and submits it. Extras: "account" (whose connection is used) and one of
 * "regnew" (in-band registration at "jid"), "comndx" (ad-hoc command "node" at "jid") or "muc"
 * (configuration of room "group"); "name" (text or string resource) is the title. Errors the
 * server returns are shown on the screen.
 */
public class DataFormActivity extends Activity {

    private XMPPConnection connection;
    private String jid;
    /**
     * At most one of command and muc is set, and that decides how submit() sends the answer; when
     * neither is set, the answer goes back as registration.
     */
    private RemoteCommand command;
    private MultiUserChat muc;
    /**
     * The form now on screen; null after a step means nothing is left to fill in, and after a
     * failure run() re-enables submit only while this is non-null.
     */
    private Form form;
    /** Registration answered with plain fields instead of a data form. */
    private boolean plainRegistration;
    /**
     * Maps each field variable to its input view; addInput fills it and answer() reads it, and
     * fixed and hidden fields have no entry.
     */
    private final Map<String, View> inputs = new HashMap<String, View>();

    private TextView titleView;
    private TextView instructionsView;
    private TextView errorView;
    private LinearLayout fieldsLayout;
    private Button submitButton;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_form);
        titleView = (TextView) findViewById(R.id.form_title);
        instructionsView = (TextView) findViewById(R.id.form_instructions);
        errorView = (TextView) findViewById(R.id.form_error);
        fieldsLayout = (LinearLayout) findViewById(R.id.form_fields);
        submitButton = (Button) findViewById(R.id.form_submit);
        progress = (ProgressBar) findViewById(R.id.form_progress);

        final Intent intent = getIntent();
        // The name extra may be a string or an Integer resource id, which is resolved to its text;
        // without a name, the title falls back to the target JID.
        Object name = intent.getExtras() == null ? null : intent.getExtras().get("name");
        if (name instanceof Integer) {
            name = getString((Integer) name);
        }
        // For room configuration the target is the room in group; in the other modes it is jid.
        jid = intent.getBooleanExtra("muc", false) ? intent.getStringExtra("group") : intent.getStringExtra("jid");
        titleView.setText(name != null ? name.toString() : jid);
        connection = MelodyService.getInstance().getConnection(intent.getStringExtra("account"));
        // Without a live connection the error is shown and nothing is fetched, and the submit
        // button never gets its click listener.
        if (connection == null || !connection.isConnected()) {
            showError(getString(R.string.notconnectedtotheprogram));
            return;
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        run(new Job() {
            public void work() throws XMPPException {
                if (intent.getBooleanExtra("regnew", false)) {
                    // Sends an empty Registration to jid as a get request; a data form in the
                    // reply is used as it is.
                    Registration info = (Registration) query(new Registration());
                    form = Form.getFormFrom(info);
                    if (form == null) {
                        plainRegistration = true;
                        form = new Form(Form.TYPE_FORM);
                        form.setInstructions(info.getInstructions());
                        // Each returned attribute except registered becomes a required field, with
                        // password as a private text field; for example, username, password and
                        // email give three inputs.
                        for (String var : info.getAttributes().keySet()) {
                            if (var.equals("registered")) {
                                continue;
                            }
                            FormField field = new FormField(var);
                            field.setType(var.equals("password") ? FormField.TYPE_TEXT_PRIVATE : FormField.TYPE_TEXT_SINGLE);
                            field.setRequired(true);
                            form.addField(field);
                        }
                    }
                } else if (intent.getBooleanExtra("comndx", false)) {
                    // Executing without a form starts the command, and the first stage's form, if
                    // there is one, is what gets shown.
                    command = AdHocCommandManager.getAddHocCommandsManager(connection)
                            .getRemoteCommand(jid, intent.getStringExtra("node"));
                    command.execute();
                    form = command.getForm();
                } else if (intent.getBooleanExtra("muc", false)) {
                    // The configuration form is fetched through the account's joined room object
                    // when one exists, otherwise through a new one.
                    muc = MelodyService.getInstance().getRoomChat(intent.getStringExtra("account"), connection, jid);
                    form = muc.getConfigurationForm();
                }
            }

            public void done() {
                showForm();
            }
        });
    }

    /** Sends an IQ to the form's jid and waits for the answer; an error answer is thrown. */
    private IQ query(IQ request) throws XMPPException {
        // The collector is created before sending so that a fast reply is not missed, and it
        // matches only this request's packet id.
        request.setTo(jid);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        // Waits up to Smack's reply timeout; when no reply comes, an exception is thrown so that
        // run() shows an error.
        IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (answer == null) {
            throw new XMPPException("No response from the server.");
        }
        // An error reply is thrown with the server's XMPPError, which run() then shows in its
        // string form.
        if (answer.getType() == IQ.Type.ERROR) {
            throw new XMPPException(answer.getError());
        }
        return answer;
    }

    private void showForm() {
        // The views are cleared first because showForm runs again after each command stage and
        // replaces the previous stage's inputs.
        fieldsLayout.removeAllViews();
        inputs.clear();
        StringBuilder notes = new StringBuilder();
        if (command != null) {
            // Command notes are collected so they appear either in the closing toast or under the
            // instructions.
            for (AdHocCommandNote note : command.getNotes()) {
                notes.append(note.getValue()).append('\n');
            }
        }
        // The screen closes when no form is left, or when the command reports completed even
        // though it still sent a form; the notes, or the generic done text, are toasted and
        // RESULT_OK is set.
        if (form == null || (command != null && command.getStatus() == AdHocCommand.Status.completed)) {
            Toast.makeText(this, notes.length() > 0 ? notes.toString().trim() : getString(R.string.form_done),
                    Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
            return;
        }
        String instructions = form.getInstructions();
        // Instructions and notes share one view; for example, the instructions "Fill in" and the
        // note "Step 2" show as two lines.
        instructionsView.setText((instructions != null ? instructions + "\n" : "") + notes.toString().trim());
        for (Iterator<FormField> it = form.getFields(); it.hasNext(); ) {
            addInput(it.next());
        }
        submitButton.setEnabled(true);
    }

    private void addInput(FormField field) {
        // A field with no type is treated as text-single, the same way answer() treats it.
        String type = field.getType() == null ? FormField.TYPE_TEXT_SINGLE : field.getType();
        // Hidden fields get no view, and a non-fixed field without a variable is skipped because
        // inputs is keyed by variable; fixed fields may lack a variable.
        if (type.equals(FormField.TYPE_HIDDEN) || field.getVariable() == null && !type.equals(FormField.TYPE_FIXED)) {
            return;
        }
        List<String> values = new ArrayList<String>();
        for (Iterator<String> it = field.getValues(); it.hasNext(); ) {
            values.add(it.next());
        }
        String label = field.getLabel() != null ? field.getLabel() : field.getVariable();
        if (type.equals(FormField.TYPE_FIXED)) {
            // A fixed field becomes read-only text: its values joined by newlines, or its label
            // when it has no values.
            addView(text(values.isEmpty() ? label : join(values)));
            return;
        }
        // The label falls back to the variable, and required fields get an asterisk after it.
        addView(text(field.isRequired() ? label + " *" : label));
        View input;
        if (type.equals(FormField.TYPE_BOOLEAN)) {
            CheckBox box = new CheckBox(this);
            // Only the first value counts, and only "1" or "true" checks the box; any other value,
            // or no value, leaves it unchecked.
            box.setChecked(!values.isEmpty() && (values.get(0).equals("1") || values.get(0).equals("true")));
            input = box;
        } else if (type.equals(FormField.TYPE_LIST_SINGLE) || type.equals(FormField.TYPE_LIST_MULTI)) {
            LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
            for (Iterator<FormField.Option> it = field.getOptions(); it.hasNext(); ) {
                FormField.Option option = it.next();
                // Options are keyed by label, or by value when they have no label; two options
                // with the same label collapse into one entry that keeps the first position and
                // the later value.
                options.put(option.getLabel() != null ? option.getLabel() : option.getValue(), option.getValue());
            }
            if (type.equals(FormField.TYPE_LIST_SINGLE)) {
                Spinner spinner = new Spinner(this);
                // The spinner shows the labels while its tag holds the values in the same order,
                // so position i maps back to value i in answer().
                List<String> labels = new ArrayList<String>(options.keySet());
                spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                List<String> optionValues = new ArrayList<String>(options.values());
                // The option whose value equals the field's first value is preselected; otherwise
                // the spinner starts at position 0.
                if (!values.isEmpty() && optionValues.contains(values.get(0))) {
                    spinner.setSelection(optionValues.indexOf(values.get(0)));
                }
                spinner.setTag(optionValues);
                input = spinner;
            } else {
                // For list-multi, each option becomes a checkbox tagged with its value and checked
                // when that value is among the field's values.
                LinearLayout boxes = new LinearLayout(this);
                boxes.setOrientation(LinearLayout.VERTICAL);
                for (Map.Entry<String, String> option : options.entrySet()) {
                    CheckBox box = new CheckBox(this);
                    box.setText(option.getKey());
                    box.setTag(option.getValue());
                    box.setChecked(values.contains(option.getValue()));
                    boxes.addView(box);
                }
                input = boxes;
            }
        } else {
            EditText edit = new EditText(this);
            // Several values are shown one per line, and answer() splits them back into values for
            // text-multi and jid-multi fields.
            edit.setText(join(values));
            if (type.equals(FormField.TYPE_TEXT_PRIVATE)) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (type.equals(FormField.TYPE_TEXT_MULTI) || type.equals(FormField.TYPE_JID_MULTI)) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                edit.setMinLines(2);
            }
            input = edit;
        }
        // The input is stored under the field's variable, so a later field with the same variable
        // replaces the earlier input in the map.
        inputs.put(field.getVariable(), input);
        addView(input);
    }

    /** The answer to the shown form, from what the user entered. */
    @SuppressWarnings("unchecked")
    private Form answer() {
        // Starts from the form's answer form and then sets each answer by variable from the
        // matching input view.
        Form answer = form.createAnswerForm();
        for (Iterator<FormField> it = form.getFields(); it.hasNext(); ) {
            FormField field = it.next();
            View input = inputs.get(field.getVariable());
            // Fields without an input, such as hidden or fixed ones, are left as the answer form
            // has them.
            if (input == null) {
                continue;
            }
            String type = field.getType() == null ? FormField.TYPE_TEXT_SINGLE : field.getType();
            String var = field.getVariable();
            if (field.getType() == null) {
                // a field without a type is text-single (XEP-0004); Smack only answers typed fields
                answer.getField(var).setType(FormField.TYPE_TEXT_SINGLE);
            }
            if (input instanceof CheckBox) {
                // A boolean answer is taken straight from the checkbox state.
                answer.setAnswer(var, ((CheckBox) input).isChecked());
            } else if (input instanceof Spinner) {
                List<String> optionValues = (List<String>) input.getTag();
                int selected = ((Spinner) input).getSelectedItemPosition();
                // With an empty option list the position is invalid, and no answer is set for the
                // field.
                if (selected >= 0 && selected < optionValues.size()) {
                    answer.setAnswer(var, Arrays.asList(optionValues.get(selected)));
                }
            } else if (input instanceof LinearLayout) {
                List<String> chosen = new ArrayList<String>();
                LinearLayout boxes = (LinearLayout) input;
                for (int i = 0; i < boxes.getChildCount(); i++) {
                    CheckBox box = (CheckBox) boxes.getChildAt(i);
                    if (box.isChecked()) {
                        chosen.add((String) box.getTag());
                    }
                }
                // The list is set even when it is empty, which replaces any values the field held.
                answer.setAnswer(var, chosen);
            } else {
                String text = ((EditText) input).getText().toString();
                if (type.equals(FormField.TYPE_TEXT_MULTI) || type.equals(FormField.TYPE_JID_MULTI)) {
                    // Multi-line text is split on newlines, so two lines give two values, and an
                    // empty box gives one empty value.
                    answer.setAnswer(var, Arrays.asList(text.split("\n")));
                } else if (text.length() > 0) {
                    answer.setAnswer(var, text);
                }
            }
        }
        return answer;
    }

    private void submit() {
        // The answer is built from the views on the main thread before the worker starts, because
        // views are only read on that thread.
        final Form answer = answer();
        run(new Job() {
            public void work() throws XMPPException {
                if (command != null) {
                    // A command's next stage may bring a new form, which showForm displays, or no
                    // form, which closes the screen.
                    command.execute(answer);
                    form = command.getForm();
                } else if (muc != null) {
                    muc.sendConfigurationForm(answer);
                    // Room configuration is a single step, so the form is cleared and showForm
                    // closes the screen.
                    form = null;
                } else {
                    Registration registration = new Registration();
                    registration.setType(IQ.Type.SET);
                    // Plain registration sends each answer field's first value as an attribute, or
                    // an empty string when it has none; otherwise the answer goes as a data-form
                    // extension.
                    if (plainRegistration) {
                        Map<String, String> attributes = new HashMap<String, String>();
                        for (Iterator<FormField> it = answer.getFields(); it.hasNext(); ) {
                            FormField field = it.next();
                            Iterator<String> value = field.getValues();
                            attributes.put(field.getVariable(), value.hasNext() ? value.next() : "");
                        }
                        registration.setAttributes(attributes);
                    } else {
                        registration.addExtension(answer.getDataFormToSend());
                    }
                    // query throws on an error reply before form is cleared, so the form stays and
                    // the user can correct it and submit again.
                    query(registration);
                    form = null;
                }
            }

            public void done() {
                showForm();
            }
        });
    }

    /**
     * work runs on a worker thread and may throw XMPPException; done runs on the main thread, and
     * only when work succeeded.
     */
    private interface Job {
        void work() throws XMPPException;

        void done();
    }

    /** Runs the job's network part off the main thread, then its screen part on it. */
    private void run(final Job job) {
        // While a job runs, the button is disabled and earlier errors are hidden; after a failure
        // it is re-enabled only if a form is still present.
        submitButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                // Only XMPPException is caught here; the outcome is handed to the main thread,
                // which updates the views.
                XMPPException failure = null;
                try {
                    job.work();
                } catch (XMPPException e) {
                    failure = e;
                }
                final XMPPException error = failure;
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.setVisibility(View.GONE);
                        if (error == null) {
                            job.done();
                        } else {
                            submitButton.setEnabled(form != null);
                            // The XMPP error's string form, with its condition and code, is
                            // preferred over the plain exception message.
                            showError(error.getXMPPError() != null ? error.getXMPPError().toString() : error.getMessage());
                        }
                    }
                });
            }
        }.start();
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.VISIBLE);
    }

    private TextView text(String s) {
        TextView view = new TextView(this);
        view.setText(s);
        return view;
    }

    /**
     * Each added view fills the width of the fields layout and takes the height of its content.
     */
    private void addView(View view) {
        fieldsLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Joins the values with newlines and no trailing newline; an empty list gives an empty string.
     */
    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() > 0 ? "\n" : "").append(value);
        }
        return sb.toString();
    }
}
