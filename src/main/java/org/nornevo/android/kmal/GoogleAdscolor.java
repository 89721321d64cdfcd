/*
 * Shows purchasable message colours with their point prices and lets the user buy one. Prices come
 * from the "colors_pref" shared preferences, which JsonColorManager refreshes from onStart and
 * onResume; the callbacks it receives then redraw the labels. A buy button sets muncharcar, and
 * its price is compared with the points held in IncomingMessageListener.cachedTitle. If the points
 * cover the price, a "changecolor" chat message goes to the system JID and the choice is saved
 * with an expiry one month away. Otherwise a low-credit dialog is shown.
 */
package org.nornevo.android.kmal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.nornevo.R;
import org.nornevo.incoming.IncomingMessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class GoogleAdscolor extends android.support.v7.app.AppCompatActivity {

    private TextView rainbow;
    private TextView deep_purple;
    private TextView grey;
    private TextView green;
    private TextView blue;
    private TextView purple;
    private TextView pink;
    private TextView golden;
    private TextView dark_red;
    private TextView amber;
    private TextView star;
    private TextView black;
    private JsonColorManager colorManager;
    /**
     * Holds the colour name from the last buyClick. It is sent as the message body exactly as
     * written and, lowercased, used as the price key; for example "Dark_Red" becomes "dark_red".
     */
    private String muncharcar;
    private Button rainbowButton;
    private Button deepPurpleButton;
    private Button greyButton;
    private Button greenButton;
    private Button blueButton;
    private Button purpleButton;
    private Button pinkButton;
    private Button goldenButton;
    private Button darkRedButton;
    private Button amberButton;
    private Button starButton;
    private Button blackButton;
    /**
     * The MelodyService singleton, fetched in onCreate. It supplies the XMPP connection and stores
     * the purchased colour.
     */
    private MelodyService service;
    private static final String TAG = "GoogleAdscolor";

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Every id is cast to TextView, so each must be a TextView or a subclass such as Button in
     * activity_creditsz. The fields keep their own names, whatever the ids are called.
     */
    private void initViews() {
        rainbow = (TextView) findViewById(R.id.btnRainbow);
        deep_purple = (TextView) findViewById(R.id.btnLater);
        grey = (TextView) findViewById(R.id.btnActivateNow);
        green = (TextView) findViewById(R.id.loadingLayout);
        blue = (TextView) findViewById(R.id.btnCancel);
        purple = (TextView) findViewById(R.id.btnActivate);
        pink = (TextView) findViewById(R.id.btnPreview);
        golden = (TextView) findViewById(R.id.cardRoot);
        dark_red = (TextView) findViewById(R.id.confettiView);
        amber = (TextView) findViewById(R.id.dialogIcon);
        star = (TextView) findViewById(R.id.dialogRoot);
        black = (TextView) findViewById(R.id.btnBuy);

    }

    /**
     * Each label shows the stored price followed by a fixed suffix for points and 30 days. With no
     * stored value, the colour name is shown instead, for example "Grey" plus the suffix.
     */
    private void loadColorsFromPrefs() {
        SharedPreferences prefs = getSharedPreferences("colors_pref", Context.MODE_PRIVATE);

        rainbow.setText(prefs.getString("rainbow", "Rainbow") + " نقطة - 30 يوم");
        grey.setText(prefs.getString("grey", "Grey") + " نقطة - 30 يوم");
        deep_purple.setText(prefs.getString("deep_purple", "Deep Purple") + " نقطة - 30 يوم");
        blue.setText(prefs.getString("blue", "Blue") + " نقطة - 30 يوم");
        green.setText(prefs.getString("green", "Green") + " نقطة - 30 يوم");
        purple.setText(prefs.getString("purple", "Purple") + " نقطة - 30 يوم");
        pink.setText(prefs.getString("pink", "Pink") + " نقطة - 30 يوم");
        golden.setText(prefs.getString("golden", "Golden") + " نقطة - 30 يوم");
        dark_red.setText(prefs.getString("dark_red", "Dark Red") + " نقطة - 30 يوم");
        amber.setText(prefs.getString("amber", "Amber") + " نقطة - 30 يوم");
        star.setText(prefs.getString("star", "Star") + " نقطة - 30 يوم");
        black.setText(prefs.getString("black", "Black") + " نقطة - 30 يوم");
    }

    private void sendSelectedColor() {
        Date currentDate = new Date();
        // The deprecated Date constructor is lenient. Month 11 plus one rolls into January of the
        // next year, and the 31st before a 30-day month becomes the 1st of the month after.
        Date oneMonthFromNow = new Date(currentDate.getYear(), currentDate.getMonth() + 1, currentDate.getDate());
        SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
        String formattedDate = sdf.format(oneMonthFromNow);

        // If the current account has no connection, nothing is sent and no toast appears.
        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        Message message = new Message(config.ServerConfig.systemJid, Message.Type.chat);
        if (connection != null) {
            message.setBody(muncharcar);
            message.setSubject("changecolor");
            // A null user means the connection is not logged in, so only the retry toast is shown.
            // Success is reported as soon as sendPacket returns, and "msgcolornew" stores the
            // value as name/MM:dd:yyyy.
            if (connection != null && connection.getUser() != null) {
                connection.sendPacket(message);
                showToast(getString(R.string.Colorchangedsuccessfully));
                service.savePreference("msgcolornew", (Object) (muncharcar + "/" + formattedDate));
            } else {
                showToast(getString(R.string.Tryagainlater));
            }
        }
    }

    /**
     * Same as sendSelectedColor, except the body is always "rainbow". The saved preference still
     * uses muncharcar, which buyClick sets to "rainbow" beforehand.
     */
    private void sendRainbowColor() {
        Date currentDate = new Date();
        Date oneMonthFromNow = new Date(currentDate.getYear(), currentDate.getMonth() + 1, currentDate.getDate());
        SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
        String formattedDate = sdf.format(oneMonthFromNow);

        XMPPConnection connection = service.getConnection(MelodyService.currentAccount);
        Message message = new Message(config.ServerConfig.systemJid, Message.Type.chat);
        if (connection != null) {
            message.setBody("rainbow");
            message.setSubject("changecolor");
            if (connection != null && connection.getUser() != null) {
                connection.sendPacket(message);
                showToast(getString(R.string.Colorchangedsuccessfully));
                service.savePreference("msgcolornew", (Object) (muncharcar + "/" + formattedDate));
            } else {
                showToast(getString(R.string.Tryagainlater));
            }
        }
    }

    private void purchaseSelectedColor() {
        SharedPreferences prefs = getSharedPreferences("colors_pref", Context.MODE_PRIVATE);
        // Both the stored price and cachedTitle are parsed as integers, so a non-numeric value
        // throws NumberFormatException. An unset key costs 1000. muncharcar must already be set by
        // buyClick.
        int requiredPoints = Integer.parseInt(prefs.getString(muncharcar.toLowerCase(Locale.US), "1000"));
        if (Integer.valueOf(IncomingMessageListener.cachedTitle) >= requiredPoints) {
            sendSelectedColor();
        } else {
            // The later setPositiveButton and setNegativeButton calls replace the ones with null
            // listeners, so the listeners below are the ones that run.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(getString(R.string.Lowcredit))
                    .setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(getString(R.string.Buypoints), null)
                    .setNegativeButton(getString(R.string.cancel_a), null)
                    .setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(GoogleAdscolor.this, service.class);
                            startActivityForResult(intent, 11);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel action
                        }
                    })
                    .show();
        }
    }

    private void purchaseRainbowColor() {
        SharedPreferences prefs = getSharedPreferences("colors_pref", Context.MODE_PRIVATE);
        // Rainbow uses its own key and a higher default price of 5000 points.
        int requiredPoints = Integer.parseInt(prefs.getString("rainbow", "5000"));
        if (Integer.valueOf(IncomingMessageListener.cachedTitle) >= requiredPoints) {
            sendRainbowColor();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(getString(R.string.Lowcredit))
                    .setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(getString(R.string.Buypoints), null)
                    .setNegativeButton(getString(R.string.cancel_a), null)
                    .setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(GoogleAdscolor.this, service.class);
                            startActivityForResult(intent, 11);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel action
                        }
                    })
                    .show();
        }
    }

    /**
     * Matches the clicked view by identity against the button fields set in onCreate. Rainbow
     * takes its own path. For the other colours each check is independent, and since the buttons
     * are distinct, at most one of them sets muncharcar before purchaseSelectedColor runs. A view
     * matching no field keeps the previous muncharcar.
     */
    public void buyClick(View view) {
        if (view == rainbowButton) {
            muncharcar = "rainbow";
            purchaseRainbowColor();
        } else {
            if (view == greyButton) {
                muncharcar = "GREY";
            }
            if (view == deepPurpleButton) {
                muncharcar = "Deep_purple";
            }
            if (view == blueButton) {
                muncharcar = "BLUE";
            }
            if (view == greenButton) {
                muncharcar = "GREEN";
            }
            if (view == purpleButton) {
                muncharcar = "PURPLE";
            }
            if (view == pinkButton) {
                muncharcar = "Pink";
            }
            if (view == goldenButton) {
                muncharcar = "Golden";
            }
            if (view == darkRedButton) {
                muncharcar = "Dark_Red";
            }
            if (view == amberButton) {
                muncharcar = "Amber";
            }
            if (view == starButton) {
                muncharcar = "Star";
            }
            if (view == blackButton) {
                muncharcar = "Black";
            }
            purchaseSelectedColor();
        }
    }

    /**
     * setContentView must run before initViews and the button lookups, or findViewById returns
     * null. colorManager must exist before onStart uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = MelodyService.getInstance();
        setContentView(R.layout.activity_creditsz);
        initViews();
        colorManager = new JsonColorManager();

        LinearLayout colorRed = (LinearLayout) findViewById(R.id.color_red);
        LinearLayout colorBlue = (LinearLayout) findViewById(R.id.color_blue);
        LinearLayout colorGreen = (LinearLayout) findViewById(R.id.color_green);
        LinearLayout colorOrange = (LinearLayout) findViewById(R.id.color_orang);
        LinearLayout colorGray = (LinearLayout) findViewById(R.id.color_gray);
        LinearLayout colorZHR = (LinearLayout) findViewById(R.id.color_zhr);

        // Field names and id names differ; for example greyButton is bound to color_id_red.
        // buyClick relies only on the field, so the bindings here decide which colour each button
        // buys.
        greyButton = (Button) findViewById(R.id.color_id_red);
        rainbowButton = (Button) findViewById(R.id.color_id_rainbow);
        deepPurpleButton = (Button) findViewById(R.id.color_id_blue);
        blueButton = (Button) findViewById(R.id.color_id_green);
        greenButton = (Button) findViewById(R.id.color_id_orang);
        purpleButton = (Button) findViewById(R.id.color_id_gray);
        pinkButton = (Button) findViewById(R.id.color_id_zhr);
        darkRedButton = (Button) findViewById(R.id.color_id_star);
        amberButton = (Button) findViewById(R.id.color_id_x);
        starButton = (Button) findViewById(R.id.color_id_n);
        blackButton = (Button) findViewById(R.id.color_id_b);
        goldenButton = (Button) findViewById(R.id.color_id_wrdy);
    }

    /**
     * On first show, onStart and then onResume both run, so updateIfNeeded and forceUpdate are
     * both requested, each with its own label reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Force update colors from JSON when the activity becomes active again
        colorManager.forceUpdate(this, new ReloadColorsRunnable());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check if we need to update colors from JSON
        Log.d(TAG, "بدء التحقق من التحديثات...");
        colorManager.updateIfNeeded(this, new UpdateFinishedRunnable());
    }

    /**
     * Passed to updateIfNeeded. Running it refills the labels from the preferences through the
     * activity it holds.
     */
    class UpdateFinishedRunnable implements Runnable {
        private final GoogleAdscolor activity = GoogleAdscolor.this;

        @Override
        public void run() {
            Log.d(TAG, "تحميل الألوان من SharedPreferences");
            activity.loadColorsFromPrefs();
        }
    }

    /**
     * Passed to forceUpdate. It performs the same label refill as UpdateFinishedRunnable.
     */
    class ReloadColorsRunnable implements Runnable {
        private final GoogleAdscolor activity = GoogleAdscolor.this;

        @Override
        public void run() {
            activity.loadColorsFromPrefs();
        }
    }
}
