/*
 * Screen of a points-based store that lists 100 text and 100 image effects at one shared price and
 * lets the user edit a profile message. onCreate reads the balance and the price from static
 * values on IncomingMessageListener and builds the effect lists. It then hands the text list, the
 * points, the XMPP connection, the user JID and the saved message to a SimpleEffectsAdapter bound
 * to the effects container. The two tab buttons swap the adapter's list between text and image
 * effects. The activity registers itself as the adapter's PointsListener, so point changes refresh
 * the balance label and statistics, and activations fire a confetti burst. Statistics compare the
 * purchased_effects string set in the private preferences file against all 200 effects.
 */
package org.nornevo.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.nornevo.R;
import org.nornevo.android.kmal.ConfettiView;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.incoming.IncomingMessageListener;

import org.jivesoftware.smack.XMPPConnection;

public class ProfileEffectsActivity extends Activity implements PointsListener {

    private TextView txtPoints,btnInfo;
    /**
     * Current balance; it stays 0 until loadPoints parses a value, and it is passed to the adapter
     * at setup and on every onPointsChanged call.
     */
    private int points;

    // Statistics views
    private TextView txtPurchasedCount;
    private TextView txtAvailableCount;
    private TextView txtProgressPercent;
    private ProgressBar progressBarEffects;

    public Button btnTextTab, btnImageTab;

    /**
     * Both lists are cleared and refilled by initEffects; the tab buttons hand one of them at a
     * time to the adapter.
     */
    public List<Effect> textEffects = new ArrayList<>();
    public List<Effect> imageEffects = new ArrayList<>();
    /**
     * Concatenation of the two lists, text first, 200 entries once built; it is null until
     * initEffects runs, which updateStatistics checks for.
     */
    private List<Effect> allEffects;

    private RecyclerView recyclerView;
    private SimpleEffectsAdapter adapter;
    public SimpleEffectsAdapter simpleAdapter;
    /**
     * Private preferences file opened in onCreate; it holds the user_jid, user_message and
     * purchased_effects keys read here, so it must be set before any helper that reads them.
     */
    private SharedPreferences prefs;

    private XMPPConnection xmppConnection;
    private String userJid;
    private LinearLayout effectsContainer;

    private MelodyService melodyService;
    private ConfettiView confettiView;

    /**
     * Looks up the service singleton on each call and also caches the connection in the field; it
     * returns null when the service has no instance.
     */
    private XMPPConnection getXMPPConnection() {
        melodyService = MelodyService.getInstance();
        if (melodyService != null) {
            xmppConnection = melodyService.getConnection(MelodyService.currentAccount);
            return xmppConnection;
        }
        return null;
    }

    /**
     * Returns the saved JID, or null when none has been stored, in which case the adapter is given
     * a null JID.
     */
    private String getUserJid() {
        String jid = prefs.getString("user_jid", null);
        if (jid != null) {
            return jid;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("user_jid");
        editor.apply();
        return null;
    }

    private void initEffects() {
        textEffects.clear();
        imageEffects.clear();
        int price;
        // A single price for all 200 effects comes from this static value; null, empty or
        // non-numeric text falls back to 5000, so "750" gives 750 and "7.5" gives 5000.
        String amount = IncomingMessageListener.slotOne;
        if(amount == null || amount.equals("")) {
            price = 5000;
        } else {
            try {
                price = Integer.parseInt(amount);
            } catch (NumberFormatException e) {
                price = 5000;
            }
        }
        // Runs for i = 1..100, so the text list holds exactly 100 effects, Msg1 to Msg100, each at
        // the same price.
        for (int i = 1; i != 101; i++) {
            Effect effect = new Effect("Msg" + i, "Msg" + i, price, "text");
            textEffects.add(effect);
        }

        // إضافة 100 تأثير صور للمتجر
        for (int i = 1; i != 101; i++) {
            Effect effect = new Effect("Gif" + i, "Gif" + i, price, "image");
            imageEffects.add(effect);
        }

        // A new list is built on each call, with text effects first, so statistics see the entries
        // from the latest initEffects run.
        allEffects = new ArrayList<>();
        allEffects.addAll(textEffects);
        allEffects.addAll(imageEffects);
    }

    /**
     * تحميل النقاط من القيمة المستلمة (تبقى النقاط كما هي إن كانت القيمة فارغة)
     */
    private void loadPoints() {
        // The balance comes from a static value set outside this class; "1200" sets 1200 and "abc"
        // resets the balance to 0.
        String p = IncomingMessageListener.cachedTitle;
        if(p != null && !p.equals("")) {
            try {
                points = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                points = 0;
            }
        }
    }

    /**
     * تحميل رسالة المستخدم المحفوظة من SharedPreferences
     */
    private String loadUserMessage() {
        return prefs.getString("user_message", "");
    }

    /**
     * إعداد الـ Adapter الرسمي للعرض في LinearLayout
     */
    private void setupAdapter() {
        // تهيئة الـ connection و userJid
        xmppConnection = getXMPPConnection();
        // The connection may be null if the service has no instance, and the JID may be null if
        // none was saved; both are passed on unchecked.
        userJid = getUserJid();

        // Built after loadPoints and initEffects in onCreate, so it starts with the parsed balance
        // and the text list, matching the text tab that setupTabs selects.
        simpleAdapter = new SimpleEffectsAdapter(this, effectsContainer, textEffects, points);
        simpleAdapter.setXMPPConnection(xmppConnection);
        simpleAdapter.setUserJid(userJid);
        simpleAdapter.setUserMessage(loadUserMessage());
        // Registers this activity as the PointsListener, whose methods below refresh the balance,
        // the statistics and the confetti.
        simpleAdapter.setPointsListener(this);
        simpleAdapter.updateDisplay();
    }

    /**
     * إعداد التبويبات
     */
    private void setupTabs() {
        // زر النصوص
        btnTextTab.setOnClickListener(v -> {
            btnTextTab.setSelected(true);
            btnImageTab.setSelected(false);
            // Checked because setupTabs attaches these listeners before setupAdapter creates the
            // adapter.
            if (simpleAdapter != null) {
                simpleAdapter.setEffects(textEffects);
                simpleAdapter.updateDisplay();
            }
        });

        // زر الصور
        btnImageTab.setOnClickListener(v -> {
            btnTextTab.setSelected(false);
            btnImageTab.setSelected(true);
            if (simpleAdapter != null) {
                simpleAdapter.setEffects(imageEffects);
                simpleAdapter.updateDisplay();
            }
        });

        // تعيين التاب الافتراضي
        btnTextTab.setSelected(true);
    }

    /**
     * تحديث عرض النقاط
     */
    private void updatePointsDisplay() {
        txtPoints.setText("\uD83D\uDCB0 " + points);
    }

    /**
     * عرض حوار تعديل الرسالة
     */
    public void showEditMessageDialog() {
        // A new dialog is built on each call, so the edit-mode switch below never carries over to
        // the next opening.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_edit_message);
        dialog.setCancelable(true);

        // جلب العناصر
        TextView txtDisplayMessage = (TextView) dialog.findViewById(R.id.txt_display_message);
        EditText editInputMessage = (EditText) dialog.findViewById(R.id.edit_input_message);
        Button btnEditMode = (Button) dialog.findViewById(R.id.btn_edit_mode);
        Button btnCancelEdit = (Button) dialog.findViewById(R.id.btn_cancel_edit);
        Button btnSaveMessage = (Button) dialog.findViewById(R.id.btn_save_message);

        // تحميل الرسالة الحالية
        String currentMessage = simpleAdapter.userMessage;
        // Reads the adapter's current message, so simpleAdapter must already exist; the read-only
        // text and the edit field both start with it.
        txtDisplayMessage.setText(currentMessage);
        editInputMessage.setText(currentMessage);

        // زر تعديل
        btnEditMode.setOnClickListener(v -> {
            // Edit mode swaps the read-only text for the input field and shows save and cancel in
            // place of the edit button; cancel simply dismisses the dialog.
            txtDisplayMessage.setVisibility(View.GONE);
            editInputMessage.setVisibility(View.VISIBLE);
            btnEditMode.setVisibility(View.GONE);
            btnSaveMessage.setVisibility(View.VISIBLE);
            btnCancelEdit.setVisibility(View.VISIBLE);
        });

        // زر إلغاء
        btnCancelEdit.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // زر حفظ
        btnSaveMessage.setOnClickListener(v -> {
            // Trimmed before the check, so "  hi  " is saved as "hi" and input of only spaces
            // counts as empty.
            String newMessage = editInputMessage.getText().toString().trim();
            if(!newMessage.isEmpty()){
                SimpleEffectsAdapter adapter = simpleAdapter;
                if (adapter != null) {
                    adapter.setUserMessage(newMessage);
                    adapter.updateDisplay();
                    // The adapter is updated and redrawn before its sendProfileMessageUpdate runs;
                    // the dialog closes even if no adapter exists.
                    adapter.sendProfileMessageUpdate(newMessage);
                }
            } else {
                Toast.makeText(this,"الرجاء إدخال رسالة",Toast.LENGTH_SHORT).show();
                // Returning before dismiss keeps the dialog open so the user can still type a
                // message.
                return;
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * تمرير الرسالة المعدلة إلى الـ Adapter
     */
    void onMessageEdited(Editable newMessage) {
        String mes = newMessage.toString();
        // The rows live in simpleAdapter (setupAdapter); before it exists this has no effect.
        if (simpleAdapter != null) {
            simpleAdapter.setUserMessage(mes);
        }
    }

    /**
     * تبويب تأثيرات النصوص
     */
    void onTextTabSelected(View v) {
        // Unlike the button listeners, this does not check simpleAdapter, so it must only run
        // after setupAdapter.
        btnTextTab.setSelected(true);
        btnImageTab.setSelected(false);
        // The same switch as the text tab button.
        simpleAdapter.setEffects(textEffects); simpleAdapter.updateDisplay();
    }

    /**
     * تبويب تأثيرات الصور
     */
    void onImageTabSelected(View v) {
        btnTextTab.setSelected(false);
        btnImageTab.setSelected(true);
        simpleAdapter.setEffects(imageEffects); simpleAdapter.updateDisplay();
    }

    /**
     * تحديث لوحة الإحصائيات
     */
    private void updateStatistics() {
        // Skips the refresh until initEffects has built allEffects; with 200 entries the division
        // below has a nonzero divisor.
        if (allEffects == null) {
            return;
        }

        int totalEffects = allEffects.size();
        int purchasedCount = getPurchasedCount();
        int availableCount = getAvailableCount();

        // The float cast avoids integer division: 50 purchased of 200 gives 50f/200*100 = 25,
        // while 3 of 200 gives 1.5, truncated to 1 percent.
        int progressPercent = (int) ((float) purchasedCount / totalEffects * 100);

        // تحديث النصوص
        txtPurchasedCount.setText(purchasedCount + "/" + totalEffects);
        txtAvailableCount.setText(String.valueOf(availableCount));
        txtProgressPercent.setText(progressPercent + "%");

        // تحديث شريط التقدم
        progressBarEffects.setProgress(progressPercent);
    }

    /**
     * حساب عدد التأثيرات المشتراة
     */
    private int getPurchasedCount() {
        // Counts every id in the stored set, whether or not it matches an entry in allEffects; an
        // absent key yields the empty default and 0.
        Set<String> purchasedEffects = prefs.getStringSet("purchased_effects", new HashSet<String>());
        return purchasedEffects.size();
    }

    /**
     * حساب عدد التأثيرات المتاحة
     */
    private int getAvailableCount() {
        Set<String> purchasedEffects = prefs.getStringSet("purchased_effects", new HashSet<String>());
        if (allEffects == null || allEffects.isEmpty()) {
            return 0;
        }

        // Counts the effects whose id is not in the stored set; with {"Msg1", "Gif3"} stored, 198
        // of 200 are available.
        int availableCount = 0;
        for (Effect effect : allEffects) {
            if (!purchasedEffects.contains(effect.id)) {
                availableCount++;
            }
        }
        return availableCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_effects);

        // إعداد SharedPreferences
        prefs = getSharedPreferences("profile_effects_pref", MODE_PRIVATE);

        // تهيئة العناصر
        txtPoints = findViewById(R.id.txtPoints);
        btnInfo = (TextView) findViewById(R.id.btn_info);

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ProfileEffectsActivity.this)
                        .setTitle("ℹ️ حول المتجر")
                        .setMessage("مرحباً بك في متجر تأثيرات البروفايل!\n\n" +
                                "يمكنك شراء وتفعيل نوعين من التأثيرات.\n\n" +
                                "🎨سيظهر التأثير داخل بروفايلك.\n\n" +
                                "🎨عند تفعيل تأثير صورة متحركة سيتم ظهور الصورة المتحركة تحت رسالتك.\n\n" +
                                "📝عند تفعيل تأثير الرسالة سيتم ظهور رسالتك بالتأثير الذي اخترته."+
                                "\n\n✴️سيتم اعتماد أخر تفعيل قمت به✅.")
                        .setPositiveButton("حسناً", null)
                        .show();
            }
        });
        TextView txtStoreTitle = (TextView) findViewById(R.id.txtStoreTitle);
        txtStoreTitle.setText("🛒 متجر البروفايل");
        // تهيئة عناصر الإحصائيات
        txtPurchasedCount = (TextView) findViewById(R.id.txtPurchasedCount);
        txtAvailableCount = (TextView) findViewById(R.id.txtAvailableCount);
        txtProgressPercent = (TextView) findViewById(R.id.txtProgressPercent);
        progressBarEffects = (ProgressBar) findViewById(R.id.progressBarEffects);

        // زر تعديل الرسالة
        Button btnEditMessage = (Button) findViewById(R.id.btn_edit_message);
        btnEditMessage.setOnClickListener(v -> showEditMessageDialog());

        btnTextTab = (Button) findViewById(R.id.btn_text_tab);
        btnImageTab = (Button) findViewById(R.id.btn_image_tab);
        effectsContainer = (LinearLayout) findViewById(R.id.effects_container);
        confettiView = (ConfettiView) findViewById(R.id.confetti_view);

        // تحميل النقاط
        loadPoints();
        updatePointsDisplay();

        // تهيئة التأثيرات
        initEffects();
        // setupTabs attaches the listeners first, then setupAdapter creates the adapter they use;
        // updateStatistics needs allEffects, so initEffects must come first.
        setupTabs();
        setupAdapter();

        // تحديث الإحصائيات
        updateStatistics();

        // تحميل الرسالة المحفوظة
        String savedMessage = loadUserMessage();
        // Sets and redraws the saved message a second time; setupAdapter has already passed the
        // same value.
        simpleAdapter.setUserMessage(savedMessage);
        simpleAdapter.updateDisplay();
    }

    @Override
    public void onEffectPurchased(String effectId, String effectName) {
    }

    @Override
    public void onEffectActivated(String effectId, String effectName) {
        // Null when the layout lacks the confetti view, because findViewById then returns null.
        if (confettiView != null) {
            confettiView.burst();
        }
    }

    @Override
    public void onPointsChanged(int newPoints) {
        // هذه الطريقة تُستدعى عند تغيير النقاط
        this.points = newPoints;
        // Redraws the balance and statistics from the new value, then forwards it to the adapter
        // through updatePoints.
        updatePointsDisplay();
        updateStatistics();

        // تحديث الـ adapter بالنقاط الجديدة
        if (simpleAdapter != null) {
            simpleAdapter.updatePoints(newPoints);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the static balance each time the screen comes to the foreground, including
        // right after onCreate, but only the label is redrawn; the adapter keeps its earlier
        // points.
        loadPoints();
        updatePointsDisplay();
    }

    @Override
    public void onStatisticsChanged() {
        // Lets the adapter request a statistics refresh without a change in points.
        updateStatistics();
    }


}
