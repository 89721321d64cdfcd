/*
 * Runs a store screen for room effects. It builds three catalogs of one hundred equally priced
 * effects, reads the point balance and the price from static strings on IncomingMessageListener,
 * and hands the active catalog, balance, XMPP connection, user JID and saved message to a
 * SimpleEffectsAdapter built on a container layout. Tab buttons swap which catalog the adapter
 * shows. The adapter calls back through the PointsListener methods, which refresh the balance, the
 * purchase statistics and the confetti. Two dialogs edit a message, passed to the adapter and sent
 * to the room, and a nickname, which is stored and applied to the current multi-user chat when one
 * is found.
 */
package org.nornevo.android.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import org.nornevo.android.activities.Effect;
import org.nornevo.incoming.IncomingMessageListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Implements PointsListener so that setupAdapter can register this screen with the adapter, which
 * then reports activations, purchases, balance and statistics changes back here.
 */
public class RoomEffectsActivity extends Activity implements PointsListener {
    
    // UI Components
    private TextView btnInfo;
    /**
     * Filled only by updateStatistics from the purchased set in prefs and the size of allEffects.
     */
    private TextView txtPurchasedCount, txtAvailableCount, txtProgressPercent;
    
    private TextView txtPoints;
    private ProgressBar progressBarEffects;
    private LinearLayout effectsContainer;
    
    /**
     * The tab buttons; setupTabs keeps exactly one of the three marked selected at a time.
     */
    public Button btnTextTab, btnImageTab, btnTextNickTab;
    private ConfettiView confettiView;

/**
 * Each list holds 100 effects after initEffects; initEffects clears these lists in place rather
 * than reassigning them, so list references already handed to the adapter stay the same objects.
 */
public List<Effect> textEffects = new ArrayList<>();
public List<Effect> imageEffects = new ArrayList<>();
public List<Effect> textNickEffects = new ArrayList<>();

    // Data
    private int points;
    /**
     * Preferences file "room_effects_pref", read for the keys purchased_effects, user_jid and
     * user_message.
     */
    private SharedPreferences prefs;
    public SimpleEffectsAdapter simpleAdapter;
    /**
     * Concatenation of the three catalogs, 300 entries in all; it stays null until initEffects
     * runs, which is why updateStatistics checks it first.
     */
    private List<Effect> allEffects;
    private RecyclerView recyclerView;

    // Strings
    public String currentRoomJid = null;
    private String userJid;
    private MelodyService melodyService;
    /**
     * Cached by getXMPPConnection together with melodyService; it may be null when the service
     * instance is absent.
     */
    private XMPPConnection xmppConnection;
    
    
    // ========== LIFECYCLE ==========
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
setContentView(R.layout.activity_room_effects);
        
        // prefs must be assigned before setupAdapter and updateStatistics, which both read it.
        prefs = getSharedPreferences("room_effects_pref", MODE_PRIVATE);
        
        // Order matters: views must exist before setupTabs and updatePointsDisplay touch them, the
        // catalogs must exist before the adapter and statistics use them, and points must be
        // loaded before the adapter is constructed with that balance.
        initViews();
        initEffects();
        loadPoints();
        updatePointsDisplay();
        setupTabs();
        setupAdapter();
        updateStatistics();
        
        simpleAdapter.setUserMessage(loadUserMessage());
        simpleAdapter.updateDisplay();
    }
    
    // ========== POINTSLISTENER METHODS ==========
    @Override
    public void onEffectActivated(String effectName, String roomName) {
        // احتفال عند تفعيل التأثير
        if (confettiView != null) {
            // confettiView comes from findViewById, so the null check covers a layout without that
            // view.
            confettiView.burst();
        }
    }
    
    @Override
    public void onEffectPurchased(String effectName, String targetUser) {
    }
    
    @Override
    public void onPointsChanged(int newPoints) {
        // Keeps the local balance, header and statistics in step with the adapter's report, then
        // pushes the value back; the null check covers a callback arriving before setupAdapter has
        // created the adapter.
        this.points = newPoints;
        updatePointsDisplay();
        updateStatistics();
        
        if (simpleAdapter != null) {
            simpleAdapter.updatePoints(newPoints);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the balance from the static cached string so changes made while the screen was
        // hidden appear in the header; only the header text is refreshed here, and the adapter's
        // balance changes only through onPointsChanged.
        loadPoints();
        updatePointsDisplay();
    }
    
    @Override
    public void onStatisticsChanged() {
        updateStatistics();
    }
    private int getAvailableCount() {
    // Counts catalog effects whose id is not in the stored purchased set, so ids in the set that
    // match no catalog entry are ignored. Example: set {"Msg1","Gif3","Old"} gives 300 - 2 = 298.
    Set<String> purchased = prefs.getStringSet("purchased_effects", new HashSet<>());
    
    if (allEffects == null || allEffects.isEmpty()) {
        return 0;
    }
    
    int count = 0;
    for (Effect effect : allEffects) {
        if (!purchased.contains(effect.id)) {
            count++;
        }
    }
    return count;
}
private int getPurchasedCount() {
    // Size of the raw stored set, so with the set above this returns 3, including the id that
    // matches no catalog entry.
    return prefs.getStringSet("purchased_effects", new HashSet<>()).size();
}
private String getUserJid() {
    // Returns the stored JID, or null after removing the key when nothing is stored.
    String jid = prefs.getString("user_jid", null);
    if (jid != null) return jid;
    
    // إذا لم يكن موجوداً، احذف المفتاح وأرجع null
    SharedPreferences.Editor e = prefs.edit();
    e.remove("user_jid");
    e.apply();
    
    return null;
}
private XMPPConnection getXMPPConnection() {
    // Fetches the service singleton and caches both the service and its connection for
    // MelodyService.currentAccount in fields; returns null when getInstance returns null.
    MelodyService melodyService = MelodyService.getInstance();
    this.melodyService = melodyService;
    if (melodyService != null) {
        XMPPConnection conn = melodyService.getConnection(MelodyService.currentAccount);
        xmppConnection = conn;
        return conn;
    }
    return null;
}
private void initEffects() {
    textEffects.clear();
    imageEffects.clear();
    textNickEffects.clear();
     // The price comes from a static string; null, empty or non-numeric text keeps 5000. Example:
     // "1200" gives 1200, "12a" gives 5000.
     String slotFour = IncomingMessageListener.slotFour;
    int defaultPrice = 5000; // افتراضي
    
    if (slotFour != null && !slotFour.equals("")) {
        try {
            defaultPrice = Integer.parseInt(slotFour);
        } catch (NumberFormatException e) {
            // إذا فشل التحويل، استخدم الافتراضي
        }
    }
    // ========== تأثيرات رسالة ==========
    for (int i =1; i !=101; i++) {
        // i runs 1 to 100, giving ids Msg1 to Msg100 with the name equal to the id and type
        // "text".
        Effect textEffect = new Effect("Msg" + i, "Msg" + i, defaultPrice, "text");
        textEffects.add(textEffect);
    }
    
    // ========== تأثيرات صورة ==========
    for (int i =1; i !=101; i++) {
        // Same pattern with ids Gif1 to Gif100 and type "image".
        Effect textEffect = new Effect("Gif" + i, "Gif" + i, defaultPrice, "image");
        imageEffects.add(textEffect);
    }
       
   
    
     for (int i =1; i !=101; i++) {
        // Same pattern with ids Nick1 to Nick100 and type "nick".
        Effect textEffect = new Effect("Nick" + i, "Nick" + i, defaultPrice, "nick");
        textNickEffects.add(textEffect);
    }
    
    // جمع كل التأثيرات
    allEffects = new ArrayList<>();
    // Order is text, then image, then nick; the statistics only use the size and ids, not the
    // order.
    allEffects.addAll(textEffects);
    allEffects.addAll(imageEffects);
    allEffects.addAll(textNickEffects);
   
}
private void loadPoints() {
    // A null or empty string leaves points at its previous value, while text that fails to parse
    // resets it to 0.
    String pointsStr = org.nornevo.incoming.IncomingMessageListener.cachedTitle;
    if (pointsStr != null && !pointsStr.equals("")) {
        try {
            points = Integer.parseInt(pointsStr);
        } catch (NumberFormatException e) {
            points = 0;
        }
    }
}

/**
 * Defaults to an empty string when no message was stored.
 */
private String loadUserMessage() {
    return prefs.getString("user_message", "");
}
private void setupAdapter() {
    // الحصول على XMPPConnection و JID
    xmppConnection = getXMPPConnection();
    // The adapter is created on the text catalog, which matches the text tab that setupTabs marks
    // selected.
    userJid = getUserJid();
    
    // إنشاء Adapter
    simpleAdapter = new SimpleEffectsAdapter(this, effectsContainer, 
        textEffects, points);
    
    // تعيين الخصائص المطلوبة
    simpleAdapter.setXMPPConnection(xmppConnection);
    simpleAdapter.setUserJid(userJid);
    simpleAdapter.setUserMessage(loadUserMessage());
    // Registering this activity lets the adapter trigger the PointsListener callbacks above.
    simpleAdapter.setPointsListener(this);
    
    // عرض التأثيرات
    simpleAdapter.updateDisplay();
}

private void setupTabs() {
    // زر تأثيرات الرسالة
    btnTextTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tab handler selects its own button, clears the other two, gives the adapter its
            // list and redraws; the null check covers a click before the adapter exists.
            btnTextTab.setSelected(true);
            btnTextNickTab.setSelected(false);
            btnImageTab.setSelected(false);
            
            if (simpleAdapter != null) {
                simpleAdapter.setEffects(textEffects);
                simpleAdapter.updateDisplay();
            }
        }
    });
    
    // زر تأثيرات الصور
    btnImageTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnTextTab.setSelected(false);
            btnTextNickTab.setSelected(false);
            btnImageTab.setSelected(true);
            
            if (simpleAdapter != null) {
                simpleAdapter.setEffects(imageEffects);
                simpleAdapter.updateDisplay();
            }
        }
    });
    btnTextNickTab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnTextTab.setSelected(false);
            btnTextNickTab.setSelected(true);
            btnImageTab.setSelected(false);
            
            if (simpleAdapter != null) {
                simpleAdapter.setEffects(textNickEffects);
                simpleAdapter.updateDisplay();
            }
        }
    });
   // The initial selection mirrors the text catalog the adapter starts with.
   btnTextTab.setSelected(true);
    
  
}
private void updatePointsDisplay() {
    txtPoints.setText("💰 " + points);
}

private void updateStatistics() {
    if (allEffects == null) return;
    
    int total = allEffects.size();
    int purchased = getPurchasedCount();
    int available = getAvailableCount();
    // Float division avoids integer division, which would give 0 below 300 purchases; the cast
    // then truncates. Example: 45 of 300 gives 0.15 * 100 = 15, while 1 of 300 gives 0.33, which
    // truncates to 0.
    int percentage = (int)((purchased / (float)total) * 100);
    
    txtPurchasedCount.setText(purchased + "/" + total);
    txtAvailableCount.setText(String.valueOf(available));
    txtProgressPercent.setText(percentage + "%");
    progressBarEffects.setProgress(percentage);
}
private void initViews() {
    // ========== HEADER ==========
    btnInfo = (TextView)findViewById(R.id.btn_info_room);
    btnInfo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A static info dialog explaining the store; the positive button has no listener and
            // only closes it.
            new AlertDialog.Builder( RoomEffectsActivity.this).setTitle("ℹ️ حول المتجر").setMessage("مرحباً بك في متجر تأثيرات الغرف!\n\n🎨سيظهر التأثير عند دخولك الغرفة.\n\nيمكنك شراء وتفعيل ثلاثة أنواع من التأثيرات.\n\n🎨عند تفعيل تأثير صورة متحركة سيتم ظهور لقبك والصورة المتحركة.\n\n📝عند تفعيل تأثير الرسالة سيتم ظهور لقبك ورسالة التميز.\n\n✴️سيتم اعتماد أخر تفعيل قمت به✅.\n\n✴️اختر الأن لقبك وصورة متحركة أو لقبك ورسالتك.").setPositiveButton("حسناً", null).show();
        }
    });

    txtPoints = (TextView)findViewById(R.id.txtPoints_room);
    
    TextView txtStoreTitle = (TextView)findViewById(R.id.txtStoreTitle_room);
    txtStoreTitle.setText("🛒 متجر تأثيرات الغرف");
    
    // ========== STATISTICS ==========
    txtPurchasedCount = (TextView)findViewById(R.id.txtPurchasedCount_room);
    txtAvailableCount = (TextView)findViewById(R.id.txtAvailableCount_room);
    txtProgressPercent = (TextView)findViewById(R.id.txtProgressPercent_room);
    progressBarEffects = (ProgressBar)findViewById(R.id.progressBarEffects_room);

    // Edit Message Button
    Button btnEditMessage = (Button)findViewById(R.id.btn_edit_message_room);
    btnEditMessage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditMessageDialog();
        }
    });

    // ========== EFFECT TYPE BUTTONS ==========
    btnTextTab = (Button)findViewById(R.id.btn_text_tab_room);
    btnImageTab = (Button)findViewById(R.id.btn_image_tab_room);
    btnTextNickTab = (Button)findViewById(R.id.btn_text_nick_tab_room);

    // ========== EFFECTS CONTAINER ==========
    effectsContainer = (LinearLayout)findViewById(R.id.effects_container_room);

    // ========== CONFETTI ==========
    confettiView = (ConfettiView)findViewById(R.id.confetti_view_room);

   // ========== GET DATA FROM INTENT ==========
    Intent intent = getIntent();
    // Null when the launching intent carries no "room_jid" extra.
    currentRoomJid = intent.getStringExtra("room_jid");

    Button btnEditNickname = (Button)findViewById(R.id.btn_edit_nickname_room);
    btnEditNickname.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditNicknameDialog();
        }
    });
}
public void showEditMessageDialog() {
    final Dialog dialog = new Dialog(this);
    // The dialog starts in display mode; the edit button switches it to edit mode by toggling
    // visibilities.
    dialog.setContentView(R.layout.dialog_edit_message);
    dialog.setCancelable(true);

    final TextView txtDisplayMessage = (TextView) dialog.findViewById(R.id.txt_display_message);
    final EditText editInputMessage = (EditText) dialog.findViewById(R.id.edit_input_message);
    final Button btnEditMode = (Button) dialog.findViewById(R.id.btn_edit_mode);
    final Button btnCancelEdit = (Button) dialog.findViewById(R.id.btn_cancel_edit);
    final Button btnSaveMessage = (Button) dialog.findViewById(R.id.btn_save_message);

    // تعيين الرسالة الحالية
   String currentMessage = simpleAdapter.userMessage;
    // The initial text is read from the adapter's userMessage field, so this dialog must only open
    // after setupAdapter has run.
    txtDisplayMessage.setText(currentMessage);
    editInputMessage.setText(currentMessage);

    // زر وضع التعديل - عند الضغط يتحول إلى وضع التعديل
    btnEditMode.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Looks these views up again from the dialog; they are the same views as the captured
          // finals above.
          TextView txtDisplayMessage = (TextView) dialog.findViewById(R.id.txt_display_message);
           editInputMessage.setVisibility(View.VISIBLE);
            txtDisplayMessage.setVisibility(View.GONE);
            btnEditMode.setVisibility(View.GONE);
  Button btnSaveMessage = (Button) dialog.findViewById(R.id.btn_save_message);
  btnSaveMessage.setVisibility(View.VISIBLE);
  Button btnCancelEdit = (Button) dialog.findViewById(R.id.btn_cancel_edit);
  btnCancelEdit.setVisibility(View.VISIBLE);
        }
    });

    // زر الإلغاء
    btnCancelEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    });

    // زر الحفظ
    btnSaveMessage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Input is trimmed, so whitespace-only text is rejected with a toast and the dialog
            // stays open.
            String newMessage = editInputMessage.getText().toString().trim();

            if (newMessage.isEmpty()) {
                Toast.makeText(RoomEffectsActivity.this, "الرجاء إدخال رسالة", Toast.LENGTH_SHORT).show();
                return;
            }

            // تحديث adapter والعرض وإرسال الرسالة للغرفة
            if (simpleAdapter != null) {
                // The adapter gets the new message, redraws, and sends it to the room, in that
                // order.
                simpleAdapter.setUserMessage(newMessage);
                simpleAdapter.updateDisplay();
                simpleAdapter.sendRoomMessageUpdate(newMessage);
            }


            dialog.dismiss();
        }
    });

    dialog.show();
}
public void showEditNicknameDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.dialog_edit_nick);
    dialog.setCancelable(true);

    // The nickname layout reuses the message dialog's view ids for the display text and buttons,
    // but its input field has the id myname.
    final TextView txtDisplayNickname = (TextView) dialog.findViewById(R.id.txt_display_message);
    final EditText editInputNickname = (EditText) dialog.findViewById(R.id.myname);
    final Button btnEditModeNickname = (Button) dialog.findViewById(R.id.btn_edit_mode);
    final Button btnCancelNickname = (Button) dialog.findViewById(R.id.btn_cancel_edit);
    final Button btnSaveNickname = (Button) dialog.findViewById(R.id.btn_save_message);

    // تحميل الاسم المحفوظ
    SharedPreferences prefs = getSharedPreferences("room_prefs", MODE_PRIVATE);
    // Nicknames live in a separate preferences file, "room_prefs", under saved_nickname, and
    // default to an empty string.
    String currentNickname = prefs.getString("saved_nickname", "");
    txtDisplayNickname.setText(currentNickname);
    editInputNickname.setText(currentNickname);

    btnEditModeNickname.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editInputNickname.setVisibility(View.VISIBLE);
            txtDisplayNickname.setVisibility(View.GONE);
            btnEditModeNickname.setVisibility(View.GONE);
            btnCancelNickname.setVisibility(View.VISIBLE);
            btnSaveNickname.setVisibility(View.VISIBLE);
        }
    });

    btnCancelNickname.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    });

    btnSaveNickname.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String newNickname = editInputNickname.getText().toString().trim();

            if (newNickname.isEmpty()) {
                Toast.makeText(RoomEffectsActivity.this, "الرجاء إدخال اسم", Toast.LENGTH_SHORT).show();
                return;
            }

            // حفظ الاسم في SharedPreferences لاستخدامه عند الدخول للغرفة
            prefs.edit().putString("saved_nickname", newNickname).apply();

            // تحديث العرض
            txtDisplayNickname.setText(newNickname);

            // إذا كان المستخدم داخل غرفة الآن، يتم تحديث اللقب مباشرة
            SharedPreferences roomPrefs = getSharedPreferences("room_prefs", MODE_PRIVATE);
            // An empty current_room_jid means the user is not in a room, so the name is only saved
            // and the toast says it will apply on the next join.
            String roomJid = roomPrefs.getString("current_room_jid", "");

            if (!roomJid.isEmpty()) {
                // المستخدم داخل غرفة - تحديث اللقب
                MelodyService melodyService = MelodyService.getInstance();
                if (melodyService != null) {
                    // الحصول على MUC للغرفة الحالية
                    MultiUserChat muc = melodyService.getMultiUserChats(MelodyService.currentAccount).get(roomJid);

                    // The chat is looked up by room JID in the service's map for the current
                    // account; when no chat is found, the name stays saved for the next join. Any
                    // exception from changeNickname is shown in a toast, and the saved name is
                    // kept either way.
                    if (muc != null) {
                        try {
                            // محاولة تحديث اللقب
                            muc.changeNickname(newNickname);
                            Toast.makeText(RoomEffectsActivity.this, "تم تغيير الاسم بنجاح", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(RoomEffectsActivity.this, "خطأ: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(RoomEffectsActivity.this, "تم حفظ الاسم للدخول القادم", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RoomEffectsActivity.this, "تم حفظ الاسم للدخول القادم", Toast.LENGTH_SHORT).show();
                }
            } else {
                // المستخدم ليس داخل غرفة - سيتم استخدامه عند الدخول
                Toast.makeText(RoomEffectsActivity.this, "تم حفظ الاسم للدخول القادم", Toast.LENGTH_SHORT).show();
            }

            // Every branch falls through to closing the dialog, including a failed nickname
            // change.
            dialog.dismiss();
        }
    });

    dialog.show();
}

}
