/*
 * Checks for a non-empty trimmed name and a non-empty password, then runs an AsyncTask. The task
 * opens a fresh connection to ServerConfig.host and creates the account on it. The task returns
 * null on success, or else the message to show. onPostExecute re-enables the form and shows a
 * toast; it marks the name field when the message is the name-taken text, and on success it starts
 * rxsem and finishes.
 */
package org.nornevo.android.jhfss;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import config.ServerConfig;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

import org.nornevo.R;
import org.nornevo.android.kmal.rxsem;

/**
 * Registration screen: creates an account (name and password) on the chat server by in-band
 * registration, then opens the login screen.
 */
public class dsfdsf extends Activity {

    private EditText nameInput;
    private EditText passwordInput;
    private Button registerButton;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        nameInput = findViewById(R.id.reg_name);
        passwordInput = findViewById(R.id.reg_password);
        progress = findViewById(R.id.reg_progress);
        registerButton = findViewById(R.id.reg_submit);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

    private void attemptRegister() {
        // The name is trimmed but the password is taken as typed, so " bob " registers bob, while
        // spaces inside a password are kept.
        String name = nameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The checks run in order and stop at the first failure, so with both fields empty only
        // the name field shows an error.
        if (name.length() < 1) {
            nameInput.setError(getString(R.string.Pleaseaddyouraccount));
            nameInput.requestFocus();
        } else if (password.length() < 1) {
            passwordInput.setError(getString(R.string.Enterthepassword));
            passwordInput.requestFocus();
        } else {
            // The button stays disabled until onPostExecute, so further clicks start no second
            // task while one runs.
            registerButton.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            new RegisterTask(name, password).execute();
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {
        private final String name;
        private final String password;

        RegisterTask(String name, String password) {
            this.name = name;
            this.password = password;
        }

        /** Returns null when the account was made, else the message to show. */
        @Override
        protected String doInBackground(Void... params) {
            // This is a new, unauthenticated connection made just for registration and separate
            // from the service's connections; once it is connected, the finally below closes it.
            XMPPConnection connection = new XMPPConnection(ServerConfig.host);
            try {
                connection.connect();
            } catch (XMPPException e) {
                // A failed connect returns its own message early, and account creation is not
                // attempted.
                return getString(R.string.reg_cannot_connect);
            }
            try {
                new AccountManager(connection).createAccount(name, password);
                return null;
            } catch (XMPPException e) {
                XMPPError error = e.getXMPPError();
                // A taken name is recognised either by the legacy code 409 or by the conflict
                // condition, whichever one the server supplies.
                if (error != null && (error.getCode() == 409 || "conflict".equals(error.getCondition()))) {
                    return getString(R.string.reg_name_taken);
                }
                // Otherwise the server's error text is used, else the exception message;
                // String.valueOf turns a null message into the text "null" rather than throwing.
                return error != null && error.getMessage() != null ? error.getMessage() : String.valueOf(e.getMessage());
            } finally {
                connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String failure) {
            registerButton.setEnabled(true);
            progress.setVisibility(View.GONE);
            if (failure != null) {
                // The result is only a string, so the name-taken case is recognised by comparing
                // it with the same resource text that doInBackground returned.
                if (failure.equals(getString(R.string.reg_name_taken))) {
                    nameInput.setError(failure);
                }
                Toast.makeText(dsfdsf.this, failure, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(dsfdsf.this, R.string.reg_done, Toast.LENGTH_LONG).show();
            // On success rxsem is started and this screen is finished, so Back does not return to
            // registration.
            startActivity(new Intent(dsfdsf.this, rxsem.class));
            finish();
        }
    }
}
