/*
 * A login screen for a chat account checks the typed JID and password, saves them as the enabled
 * row of the provider's accounts table, and asks the shared MelodyService to connect or reconnect.
 * The service's result comes back through the static showSuccess and handleLoginError methods.
 * These use the static button fields and currentActivity that onCreate fills, so a created
 * instance must exist before either is called. A separate path tests the server on a background
 * task and opens a form for a new registration. onResume fills the fields from any enabled account
 * row.
 */
package org.nornevo.android.kmal;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daasuu.library.Container;
import com.dd.CircularProgressButton;

import java.security.MessageDigest;
import java.util.Timer;

import config.ServerConfig;

import org.nornevo.R;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.jhfss.dsfdsf;
import org.nornevo.chatui.ThemeColors;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class rxsem extends AccountAuthenticatorActivity {
    public static String sharedText;
    private static EditText jidInput;
    private EditText passwordInput;
    private Button registerButton;
    /**
     * Static so that the static result callbacks can reach it; it holds the button of the most
     * recently created screen.
     */
    private static Button okButton;
    /**
     * Shares the static lifetime of okButton and swaps visibility with it: the spinner shows while
     * a login is running, and the plain button shows the rest of the time.
     */
    static CircularProgressButton loginButton;
    private RelativeLayout rootLayout;
    private static Button restorePasswordButton;
    /**
     * The first eight characters of the MD5 hex of ANDROID_ID, set in onCreate and put into the
     * connection resource in attemptLogin.
     */
    public static String deviceId;
    /**
     * Set in onCreate; showSuccess casts it to rxsem and uses it to register the account, start
     * the main screen and finish.
     */
    public static Activity currentActivity = null;

    static {
        new Timer();
    }

    public rxsem() {
        new Container();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex. Any
     * Throwable, including a null input, gives an empty string. Because of the unpadded bytes the
     * result can be shorter than 32 characters, for example 29 when three bytes are below 0x10.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            // each byte becomes one or two hex digits, without zero padding
            for (byte value : hash) {
                sb.append(Integer.toHexString(value & 0xff));
            }
            return sb.toString();
        } catch( Throwable t) {
            return "";
        }
    }

    /**
     * Refreshed from MelodyService.getInstance() in onCreate and again in onResume.
     */
    private static MelodyService melodyService;

    /**
     * Resets the spinner to idle, then uses two timers. At 400 ms the message appears on the ok
     * button, and at 600 ms the main screen starts with CLEAR_TOP and this one finishes, so the
     * message is visible for about 200 ms.
     */
    public static void showSuccess(Context context,String message) {
        loginButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
        loginButton.setText("");

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(message);


            }
        }, 400);
        // The signed-in account joins the system's accounts (the authenticator's type, res/xml/authenticator.xml);
        // an add-account request from the settings gets it as its answer when this screen finishes.
        android.accounts.Account account = new android.accounts.Account(MelodyService.currentAccount, "org.nornevo");
        // Adds the account named by MelodyService.currentAccount with no password and no user
        // data.
        android.accounts.AccountManager.get(currentActivity).addAccountExplicitly(account, null, null);
        Bundle result = new Bundle();
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, account.type);
        ((rxsem) currentActivity).setAccountAuthenticatorResult(result);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentActivity.startActivity((new Intent(
                        currentActivity, MainActivity.class))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                currentActivity.finish();
            }
        }, 600);
    }

    public static void showError(final Context context,final String message) {
    }

    /**
     * Any message containing the text "401" anywhere, for example "error 401", is replaced by the
     * localized wrong-password string. The text appears on the ok button after 400 ms and is
     * replaced by the login label at 1400 ms, one second later.
     */
    public static void handleLoginError(final Context context,final String message){
        String msg=message;
        if(message.contains("401"))
        {
            // Takes the string resource through okButton's context, not through the context passed
            // in.
            msg=okButton.getContext().getString(R.string.Thepasswordisincorrect);
        }
        final String text = msg;
        loginButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
        loginButton.setText("");

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                loginButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(text);


            }
        }, 400);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                okButton.setText(R.string.login_a);
            }
        }, 1400);
        String jid = "";
        // Reads the JID that attemptLogin saved through SaveMyResource.saveJid, then reports it to
        // the service as a failed connection.
        jid = SaveMyResource.getJid(context);
        MelodyService.getInstance().onConnectionError(jid);

    }

    /**
     * Starts MelodyService before anything else. It then checks the fields, normalizes the JID,
     * replaces the stored account row and starts a connection. It returns early with a toast if
     * the JID's domain text is wrong.
     */
    public void attemptLogin() {
        MelodyService melodyService = MelodyService.getInstance();
        Intent melodyServiceIntent = new Intent(this, MelodyService.class);

        startService(melodyServiceIntent);

        String enabledJid = getEnabledJid();
        String jid = jidInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The text has already been read above, so these filters only limit later edits to 100
        // characters.
        int maxLength = 100;

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        jidInput.setFilters(filters);
        passwordInput.setFilters(filters);
        jidInput.setLineSpacing(2,1);
        passwordInput.setLineSpacing(2,1);
        EditText focusView = null;
        // The password is checked only when the JID is non-empty, so only one field at a time gets
        // an error.
        if(jid.length() < 1) {
            jidInput.setError(getString(R.string.Pleaseaddyouraccount));
            focusView = jidInput;
        } else if (password.length() < 1) {
            passwordInput.setError(getString(R.string.Enterthepassword));
            focusView = passwordInput;
        } else {
            // A bare user name such as "user" becomes "user@" plus ServerConfig.host.
            if(!jid.contains("@")) {
                jid += "@" + ServerConfig.host;
            }


            // This is a substring test on the whole JID, so it passes when the host text appears
            // anywhere in it. On failure nothing is stored and the buttons are left as they are.
            if(!jid.contains(ServerConfig.host)) {
                Toast.makeText(this, getString(R.string.Youenteredthewrongaccount), Toast.LENGTH_LONG).show();
                return;
            }

            // The spinner starts only from idle, so a second tap during a login does not reset it.
            if(loginButton.getProgress() == CircularProgressButton.IDLE_STATE_PROGRESS) {

                loginButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                loginButton.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
            }

            final ContentValues values = new ContentValues();
            values.put("jid", jid);
            // The JID and password are also kept through SaveMyResource, which handleLoginError
            // reads back.
            SaveMyResource.saveJid(this,jid);
            values.put("password", password);
            SaveMyResource.savePassword(this,password);

            // A fixed prefix plus deviceId ties the resource to this device's ANDROID_ID hash.
            values.put("resource", "SelviTia_[3.3.5]_"+deviceId);
            values.put("server", ServerConfig.host);
            values.put("port", 5222);
            values.put("enabled", "1");
            values.put("tls", "1");
            values.put("sasl", "1");
            values.put("compression", "1");
            values.put("nick","");

            // With no enabled account, an unknown JID gets a new row and the service is told to
            // add it. A known JID instead clears every message and inserts a fresh row.
            if(enabledJid.length() < 1) {
                Cursor accountCur = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "jid = ?", new String[]{jid}, null);
                if(accountCur == null || accountCur.getCount() == 0) {
                    if (accountCur != null) accountCur.close();
                    getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
                    MelodyService.getInstance().addAccount(jid);
                    MelodyService.loginMode = 1;


                } else {
                    accountCur.close();
                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);

                    getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "enabled = '1'", null);
                    getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
                }
            } else {

                // Switching to a different JID deletes all stored messages. The same JID keeps
                // them and only has its enabled row replaced.
                if(!enabledJid.equals(jid)) {

                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                }

                getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "enabled = '1'", null);
                getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);

            }
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0, null);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(jidInput.getWindowToken(), 0, null);
            MelodyService.loginMode=1;
            // Reconnect if the service reports a live connection, otherwise start one.
            if(melodyService.isConnected()) {
                melodyService.reconnect();
            } else {
                melodyService.connect();
            }


        }
        // focusView is set only by a failed check, so the hint color changes only then.
        if(focusView!=null) {
            focusView.setHintTextColor(Color.parseColor("#110F10"));
        }
    }
    /**
     * Joins the value at column index 1 of every enabled row. An empty table gives "", and two
     * rows "a@h" and "b@h" give "a@hb@h".
     */
    public String getEnabledJid() {
        Cursor accountCur = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);

        StringBuffer buffer = new StringBuffer();
        while(accountCur.moveToNext()) {
            buffer.append(accountCur.getString(1));
        }

        accountCur.close();

        return buffer.toString();
    }

    public void nawrs3(View view) {
        // The server host, not a user JID, is passed as the task's jid.
        ServerTestTask serverTestTask = new ServerTestTask(ServerConfig.host);
        serverTestTask.execute();
    }

    /**
     * Ignores its execute parameters and uses the host given to the constructor.
     */
    private class ServerTestTask extends AsyncTask<String, Void, Void> {
        private String jid;

        public ServerTestTask(final String jid) {
            this.jid = jid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Connects synchronously on the background thread. An XMPPException shows a long toast
            // on the UI thread and stops the task.
            XMPPConnection connection = new XMPPConnection(jid);
            try {
                connection.connect();
            } catch (XMPPException e) {
                rxsem.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(rxsem.this, "لا يمكن الاتصال بلخادم حاليا", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }

            // The connection is stored under the key "tmp", the same value sent as the "account"
            // extra. The form opens with request code 10 and the regnew flag set.
            MelodyService.getInstance().addConnection("tmp", connection);

            final Intent intent = new Intent(rxsem.this, DataFormActivity.class);
            intent.putExtra("account", "tmp");
            intent.putExtra("regnew", true);
            intent.putExtra("jid", jid);
            startActivityForResult(intent, 10);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out transition is applied after super.onBackPressed() and before the explicit
        // finish().
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

        Cursor accountCur = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if(accountCur != null) {
            accountCur.close();
        }finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        melodyService = MelodyService.getInstance();
        // The hash is computed and its prefix stored before setContentView, so deviceId is ready
        // by the time attemptLogin runs.
        String androidIdHash = md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        deviceId=androidIdHash.substring(0,8);
        currentActivity = rxsem.this;
        boolean  tmp =  ThemeColors.themeEnabled;
        setTheme(R.style.AppTheme);
        setContentView(R.layout.account);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.kmalc));
        final Animation animBottomSlide = AnimationUtils.loadAnimation(this, R.anim.out_bottom);
        final Animation animTopSlide = AnimationUtils.loadAnimation(this, R.anim.in_top2);
        rootLayout = (RelativeLayout) findViewById(R.id.hh);

        ImageView logo = (ImageView) findViewById(R.id.imgLogo);

        // These views are assigned to the static fields, which points the static callbacks at this
        // instance's views.
        okButton = (Button) findViewById(R.id.account_ok);
        restorePasswordButton = (Button) findViewById(R.id.restpass);
        registerButton = (Button) findViewById(R.id.reg);
        jidInput = (EditText) findViewById(R.id.account_jid);
        passwordInput = (EditText) findViewById(R.id.account_password);
        loginButton = (CircularProgressButton) findViewById(R.id.login);
        loginButton.setIndeterminateProgressMode(true);

        // The ok button is the control that actually starts a login.
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        // Only cycles the button's look. Idle switches to the spinner. Success switches back to
        // the ok button with "ok". Any other state is marked success and the ok button shows the
        // login label.
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loginButton.getProgress() == CircularProgressButton.IDLE_STATE_PROGRESS) {

                    loginButton.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                    loginButton.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);



                } else if (loginButton.getProgress() == CircularProgressButton.SUCCESS_STATE_PROGRESS) {
                    loginButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                    loginButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText("ok");


                } else {
                    loginButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);

                    loginButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText(R.string.login_a);

                }
            }

        });
        restorePasswordButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity((new Intent(rxsem.this, restpas.class)));


            }

        });

        // Sends the entry animations through the service's post; the same bottom-slide animation
        // runs on both buttons.
        melodyService.post(new Runnable() {

            @Override
            public void run() {
                rootLayout.startAnimation(animTopSlide);

                okButton.startAnimation(animBottomSlide);
                registerButton.startAnimation(animBottomSlide);

            }

        });
        // Leaves for the registration screen and finishes this one, so Back does not return here.
        registerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent	intent = new Intent(getApplicationContext(), dsfdsf.class);

                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the home and back menu items close the screen and report the item as handled; any
        // other item goes to the superclass.
        switch(item.getItemId()) {
            case R.id.home: {
                Cursor accountCur = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
                if(accountCur != null){
                    accountCur.close();
                }
                finish();
                break;
            }
            case R.id.back: {
                Cursor accountCur = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
                if(accountCur != null){
                    accountCur.close();
                }

                finish();
                break;

            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();




        String enabledJid = getEnabledJid();
        // Fills the fields only when the joined enabled JID is longer than five characters. An
        // empty table gives length 0, which leaves the typed text untouched.
        if(enabledJid.length() > 5) {
            setTitle("diiitttt");
            String jid = "",password = "";

            Cursor accountCur = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);

            // Only the first enabled row is read, by its "jid" and "password" column names.
            if(accountCur != null && accountCur.getCount() > 0) {
                accountCur.moveToFirst();

                jid = accountCur.getString(accountCur.getColumnIndex("jid"));
                password = accountCur.getString(accountCur.getColumnIndex("password"));
            }
            accountCur.close();

            jidInput.setText(jid);
            passwordInput.setText(password);
        }
        // Refreshes the service reference each time the screen comes back to the front.
        melodyService =  MelodyService.getInstance();

    }

}
