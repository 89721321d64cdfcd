package org.nornevo.android.kmal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.nornevo.R;
import org.nornevo.android.talk.MeloDyTalkApp;

import config.ServerConfig;

public class restpas extends AppCompatActivity {

    public static EditText emailField;

    private static final String REQUEST_ERROR = "Error";

    private Button sendPinButton;

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarii);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.dismissPopupMenus();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setSubtitle(R.string.restore_account_title);

        sendPinButton = (Button) findViewById(R.id.send_pin_button);
        emailField = (EditText) findViewById(R.id.pin_email_tv);

        sendPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emailField.getText().length() < 1 || emailField.getText() == null) {
                    showToast("Error");
                } else {
                    new PinRequestTask().execute(emailField.getText().toString());
                }
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    private class PinRequestTask extends AsyncTask<String, String, String> {

        String result = REQUEST_ERROR;

        @Override
        protected String doInBackground(String... params) {

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(ServerConfig.RESTORE_PASSWORD_URL);

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("email", params[0]));
                nameValuePairs.add(new BasicNameValuePair("codm", "USERID"));
                nameValuePairs.add(new BasicNameValuePair("codr", ""));
                nameValuePairs.add(new BasicNameValuePair("cod", ""));
                nameValuePairs.add(new BasicNameValuePair("codx", ""));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response;
                response = httpclient.execute(httppost);

                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Network problem";
                }

                StringBuffer sb = new StringBuffer("");
                String line;
                String nl = System.getProperty("line.separator");
                try {
                    while ((line = in.readLine()) != null) {
                        sb.append(line + nl);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                result = sb.toString();

            } catch (ClientProtocolException e) {
                // the result stays REQUEST_ERROR
            } catch (IOException e) {
                return "Network problem";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {

                Toast.makeText(restpas.this,
                        result.toString(),
                        Toast.LENGTH_LONG).show();

            }

        }
    }

}
