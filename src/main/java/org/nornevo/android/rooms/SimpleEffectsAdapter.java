/*
 * Builds a list of effect rows inside a LinearLayout, one inflated item per Effect, with buy,
 * activate, preview and reset buttons whose state comes from the "room_effects_pref"
 * SharedPreferences file. That file holds a string set of purchased ids and one active id for each
 * of the types text, image and nick. Clicks either change that stored state here or hand the
 * adapter itself to CryptoUtils helpers. After a purchase, removal or reset, a delayed task reads
 * IncomingMessageListener.cachedTitle as the new point balance, stores it, notifies the
 * PointsListener and rebuilds every row through updateDisplay.
 */
package org.nornevo.android.rooms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.nornevo.R;
import org.nornevo.android.utils.CryptoUtils;
import org.nornevo.android.activities.Effect;
import org.nornevo.incoming.IncomingMessageListener;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Holds no view recycling; each updateDisplay call throws away all rows and inflates them again
 * from the effects list and the current preferences.
 */
public class SimpleEffectsAdapter {

    /**
     * Fields are public, and the adapter instance itself is what the CryptoUtils calls in this
     * class receive.
     */
    public Context context;
    public LinearLayout container;
    public List<Effect> effects;
    /**
     * Last known point balance; the buy click compares it with effect.price, and every delayed
     * refresh overwrites it with the parsed cachedTitle value, falling back to 0.
     */
    public int points;
    public PointsListener listener;
    public SharedPreferences prefs;
    /**
     * Every send method checks this for null except sendPointsUpdate, which passes it on as it is.
     */
    public XMPPConnection xmppConnection;
    public String userJid;
    public String userMessage;

    public SimpleEffectsAdapter(Context context, LinearLayout container,
                                List<Effect> effects, int points) {
        this.context = context;
        this.container = container;
        this.effects = effects;
        this.points = points;
        // The same preferences file serves isEffectPurchased, the active-effect getters and
        // setters, and setUserMessage, so all of that state lives per app install and not per
        // room.
        this.prefs = context.getSharedPreferences("room_effects_pref", Context.MODE_PRIVATE);
    }

    public void setPointsListener(PointsListener listener) {
        this.listener = listener;
    }

    public void setXMPPConnection(XMPPConnection connection) {
        this.xmppConnection = connection;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    /**
     * Keeps the text in memory and also persists it under "user_message"; apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
        prefs.edit().putString("user_message", userMessage).apply();
    }

    public void setEffects(List<Effect> effects) {
        this.effects = effects;
    }

    /**
     * Rebuilds all rows after storing the balance, so later buy clicks compare against the new
     * value.
     */
    public void updatePoints(int points) {
        this.points = points;
        updateDisplay();
    }

    /**
     * With no connection only a toast is shown and nothing is sent; otherwise the success toast
     * appears as soon as the CryptoUtils call returns, not after any reply arrives.
     */
    public void sendRoomMessageUpdate(String newMessage) {
        if (xmppConnection == null) {
            Toast.makeText(context, "لا يوجد اتصال", Toast.LENGTH_SHORT).show();
            return;
        }
        CryptoUtils.sendRoomMessage(this, newMessage);
        Toast.makeText(context, "تم تحديث رسالة التميز ✅", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same guard as sendRoomMessageUpdate; the toast here is shown right after the send call
     * returns.
     */
    public void sendXMPPMessage(String type, String effectId, String effectPrompt, String price) {
        if (xmppConnection == null) {
            Toast.makeText(context, "لا يوجد اتصال", Toast.LENGTH_SHORT).show();
            return;
        }
        CryptoUtils.sendEffectMessage(this, type, effectId, effectPrompt, price);
        Toast.makeText(context, "جاري المعالجة", Toast.LENGTH_SHORT).show();
    }
    /**
     * Has no connection check of its own, unlike the other send methods.
     */
    public void sendPointsUpdate() {
        CryptoUtils.sendPointsRequest(xmppConnection);
    }

    /**
     * Silent variant of sendXMPPMessage: without a connection it returns with no toast.
     */
    public void sendXMPPMessageNoToast(String type, String effectId, String effectPrompt, String price) {
        if (xmppConnection == null) return;
        CryptoUtils.sendEffectMessage(this, type, effectId, effectPrompt, price);
    }

    /**
     * Maps the effect type to a message-type index: "text" gives 0, "nick" gives 1, and any other
     * type, "image" included, gives 2. It sends with null id, prompt and price through
     * sendXMPPMessage, so a toast follows. A null effect.type throws NullPointerException from
     * equals.
     */
    public void sendDeactivateMessage(Effect effect) {
        // This early return means that, with no connection, the caller gets neither a send nor
        // sendXMPPMessage's no-connection toast.
        if (xmppConnection == null) return;
        if (effect.type.equals("text")) {
            sendXMPPMessage(CryptoUtils.getEffectMessageType(0), null, null, null);
        } else if (effect.type.equals("nick")) {
            sendXMPPMessage(CryptoUtils.getEffectMessageType(1), null, null, null);
        } else {
            sendXMPPMessage(CryptoUtils.getEffectMessageType(2), null, null, null);
        }
    }


    /**
     * Always clears the container first, so calling this repeatedly never stacks duplicate rows; a
     * null or empty effects list leaves the container empty.
     */
    public void updateDisplay() {
        if (container == null) return;

        container.removeAllViews();

        if (effects == null || effects.isEmpty()) {
            return;
        }

        // The three active ids are read once per rebuild, before the loop, so every row in one
        // pass compares against the same snapshot.
        String activeTextEffectId = prefs.getString("active_text_effect", null);
        String activeImageEffectId = prefs.getString("active_image_effect", null);
        String activeNickEffectId = prefs.getString("active_nick_effect", null);

        for (Effect effect : effects) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_profile_effect, null);
            // A row whose layout fails to inflate is skipped, and the loop carries on with the
            // next effect.
            if (itemView == null) continue;

            // Any of these views may be missing from the layout; each one is null-checked before
            // use, so a layout without, say, a reset button still renders.
            TextView txtName = itemView.findViewById(R.id.txt_effect_name);
            TextView txtPrice = itemView.findViewById(R.id.txt_effect_price);
            Button btnBuy = itemView.findViewById(R.id.btn_effect_buy);
            Button btnActivate = itemView.findViewById(R.id.btn_effect_activate);
            Button btnPreview = itemView.findViewById(R.id.btn_effect_preview);
            Button btnReset = itemView.findViewById(R.id.btn_effect_reset);

            if (txtName != null) txtName.setText(effect.name);
            if (txtPrice != null) txtPrice.setText(effect.price + " نقطة");

            // Captured once while the row is built; every listener below uses this snapshot, so a
            // row shows a changed purchase state only after updateDisplay runs again.
            final boolean isPurchased = isEffectPurchased(effect.id);

            if (btnBuy != null) {
                // For an owned effect the buy button turns into a removal prompt instead of a
                // purchase.
                if (isPurchased) {
                    btnBuy.setText("تم✓");
                    btnBuy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(context)
                                    .setTitle("إعادة تعيين التأثير")
                                    .setMessage("هل تريد إعادة تعيين " + effect.name + "؟\nسيتم إعادة تعيين الزر الى شراء.")
                                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The id is removed from the local purchased set
                                            // first, then a points request goes out; the balance
                                            // itself is read later in the delayed task.
                                            final String effectIdToRemove = effect.id;
                                            removePurchasedEffect(effectIdToRemove);
                                            sendPointsUpdate();
                                            // Give the server time to answer before reading the new points
                                            new android.os.Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Parsing rules for the cached value: null or ""
                                                    // gives 0, "abc" gives 0 through the catch, "120"
                                                    // gives 120, and " 120" gives 0, because parseInt
                                                    // does not trim spaces.
                                                    String pointsStr = IncomingMessageListener.cachedTitle;
                                                    int newPoints = 0;
                                                    if (pointsStr != null && !pointsStr.equals("")) {
                                                        try {
                                                            newPoints = Integer.parseInt(pointsStr);
                                                        } catch (NumberFormatException e) {
                                                            newPoints = 0;
                                                        }
                                                    }

                                                    // The balance is replaced outright, not adjusted by
                                                    // the effect price, so whatever the cache holds
                                                    // after 500 ms becomes the balance.
                                                    points = newPoints;

                                                    if (listener != null) {
                                                        listener.onPointsChanged(newPoints);
                                                    }

                                                    // The rebuild re-reads the purchased set, so this
                                                    // row now shows the buy label again.
                                                    updateDisplay();
                                                    Toast.makeText(context, "تم إعادة تعيين التأثير بنجاح", Toast.LENGTH_SHORT).show();
                                                }
                                            }, 500);

                                        }
                                    })
                                    .setNegativeButton("لا", null)
                                    .show();
                        }
                    });
                } else {
                    // Re-enabled here explicitly because the row is built fresh, and the layout's
                    // own default state is not relied on.
                    btnBuy.setEnabled(true);
                    btnBuy.setText("شراء");
                    btnBuy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isPurchased) {
                                Toast.makeText(context, "التأثير مشترى بالفعل", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Worked case: with points 40 and price 50, a long toast is shown and
                            // no dialog opens; with points 50 and price 50, the confirmation
                            // dialog is shown.
                            if (points < effect.price) {
                                Toast.makeText(context, "نقاط غير كافية!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle("تأكيد الشراء")
                                    .setMessage("هل تريد شراء " + effect.name + " بـ " + effect.price + " نقطة؟")
                                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The delayed redraw that follows re-reads the
                                            // purchased set, so the row shows whatever that set
                                            // holds 500 ms after confirmation.
                                            CryptoUtils.handlePurchaseConfirmed(SimpleEffectsAdapter.this, effect);
                                            new android.os.Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String pointsStr = IncomingMessageListener.cachedTitle;
                                                    int newPoints = 0;
                                                    if (pointsStr != null && !pointsStr.equals("")) {
                                                        try {
                                                            newPoints = Integer.parseInt(pointsStr);
                                                        } catch (NumberFormatException e) {
                                                            newPoints = 0;
                                                        }
                                                    }

                                                    points = newPoints;

                                                    if (listener != null) {
                                                        listener.onPointsChanged(newPoints);
                                                    }
                                                    updateDisplay();
                                                    Toast.makeText(context, "تم الشراء بنجاح! ✨", Toast.LENGTH_SHORT).show();
                                                }
                                            }, 500);
                                        }
                                    })
                                    .setNegativeButton("لا", null)
                                    .show();
                        }
                    });
                }
            }

            // The activate button is set up only on purchased rows; on unpurchased rows it keeps
            // whatever text and state the layout gives it, with no listener.
            if (btnActivate != null && isPurchased) {
                btnActivate.setEnabled(true);

                // The three type branches differ only in which stored active id they compare with;
                // a type other than text, image or nick leaves the button with its layout text and
                // no listener.
                if (effect.type.equals("text")) {
                    // When no text effect is active the stored id is null, so equals returns false
                    // and the row offers activation; a null effect.id would throw here instead.
                    if (effect.id.equals(activeTextEffectId)) {
                        btnActivate.setText("✅");
                        btnActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(context)
                                        .setTitle("إلغاء التفعيل")
                                        .setMessage("هل تريد إلغاء تفعيل " + effect.name + "؟")
                                        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Order matters: the deactivate message goes out,
                                                // the local active id is cleared, and then the
                                                // rebuild turns this ✅ back into an activate button.
                                                // Without a connection the send is skipped silently,
                                                // but the local clear and the success toast still
                                                // happen.
                                                sendDeactivateMessage(effect);
                                                clearActiveEffect(effect.type);
                                                updateDisplay();
                                                Toast.makeText(context, "تم إلغاء التفعيل بنجاح", Toast.LENGTH_SHORT).show();
                                            }
                                        })
                                        .setNegativeButton("إلغاء", null)
                                        .show();
                            }
                        });
                    } else {
                        btnActivate.setText("تفعيل");
                        btnActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isPurchased) {
                                    Toast.makeText(context, "يجب شراء التأثير أولاً", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // No redraw follows activation here, so this button keeps its
                                // activate label until updateDisplay runs again.
                                CryptoUtils.activateEffect(SimpleEffectsAdapter.this, effect);
                                Toast.makeText(context, "✅ تم تفعيل " + effect.name, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else if (effect.type.equals("image")) {
                    // Same flow as the text branch, keyed on the stored active image id.
                    if (effect.id.equals(activeImageEffectId)) {
                        btnActivate.setText("✅");
                        btnActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(context)
                                        .setTitle("إلغاء التفعيل")
                                        .setMessage("هل تريد إلغاء تفعيل " + effect.name + "؟")
                                        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendDeactivateMessage(effect);
                                                clearActiveEffect(effect.type);
                                                updateDisplay();
                                                Toast.makeText(context, "تم إلغاء التفعيل بنجاح", Toast.LENGTH_SHORT).show();
                                            }
                                        })
                                        .setNegativeButton("إلغاء", null)
                                        .show();
                            }
                        });
                    } else {
                        btnActivate.setText("تفعيل");
                        btnActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isPurchased) {
                                    Toast.makeText(context, "يجب شراء التأثير أولاً", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                CryptoUtils.activateEffect(SimpleEffectsAdapter.this, effect);
                                Toast.makeText(context, "✅ تم تفعيل " + effect.name, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else if (effect.type.equals("nick")) {
                    // Same flow as the text branch, keyed on the stored active nick id.
                    if (effect.id.equals(activeNickEffectId)) {
                        btnActivate.setText("✅");
                        btnActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(context)
                                        .setTitle("إلغاء التفعيل")
                                        .setMessage("هل تريد إلغاء تفعيل " + effect.name + "؟")
                                        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendDeactivateMessage(effect);
                                                clearActiveEffect(effect.type);
                                                updateDisplay();
                                                Toast.makeText(context, "تم إلغاء التفعيل بنجاح", Toast.LENGTH_SHORT).show();
                                            }
                                        })
                                        .setNegativeButton("إلغاء", null)
                                        .show();
                            }
                        });
                    } else {
                        btnActivate.setText("تفعيل");
                        btnActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isPurchased) {
                                    Toast.makeText(context, "يجب شراء التأثير أولاً", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                CryptoUtils.activateEffect(SimpleEffectsAdapter.this, effect);
                                Toast.makeText(context, "✅ تم تفعيل " + effect.name, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            // Preview is wired on every row, whether or not the effect is owned.
            if (btnPreview != null) {
                btnPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CryptoUtils.showEffectPreview(SimpleEffectsAdapter.this, effect);
                    }
                });
            }

            // Reset is also wired on every row, independent of purchase state; confirming it
            // follows the same delay, balance read and rebuild pattern as buying.
            if (btnReset != null) {
                btnReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle("إعادة الشراء")
                                .setMessage("هل تريد إعادة شراء " + effect.name + " مرة أخرى؟")
                                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // CryptoUtils handles the reset itself; this class only
                                        // refreshes the balance and the rows afterwards.
                                        CryptoUtils.resetPurchase(SimpleEffectsAdapter.this, effect);
                                        new android.os.Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                String pointsStr = IncomingMessageListener.cachedTitle;
                                                int newPoints = 0;
                                                if (pointsStr != null && !pointsStr.equals("")) {
                                                    try {
                                                        newPoints = Integer.parseInt(pointsStr);
                                                    } catch (NumberFormatException e) {
                                                        newPoints = 0;
                                                    }
                                                }

                                                points = newPoints;

                                                if (listener != null) {
                                                    listener.onPointsChanged(newPoints);
                                                }

                                                updateDisplay();
                                                Toast.makeText(context, "تمت إعادة الشراء بنجاح! 🔄", Toast.LENGTH_SHORT).show();
                                            }
                                        }, 500);
                                    }
                                })
                                .setNegativeButton("لا", null)
                                .show();
                    }
                });
            }

            // Rows are appended in list order, so the display order matches the effects list.
            container.addView(itemView);
        }
    }

    /**
     * On confirmation this only schedules the same 500 ms balance refresh and redraw. It sends
     * nothing and changes no stored purchase state itself, and unlike the row's buy button it runs
     * no points check first.
     */
    public void showPurchaseDialog(Effect effect) {
        new AlertDialog.Builder(context)
                .setTitle("تأكيد الشراء")
                .setMessage("هل تريد شراء " + effect.name + " بـ " + effect.price + " نقطة؟")
                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String pointsStr = IncomingMessageListener.cachedTitle;
                                int newPoints = 0;
                                if (pointsStr != null && !pointsStr.equals("")) {
                                    try {
                                        newPoints = Integer.parseInt(pointsStr);
                                    } catch (NumberFormatException e) {
                                        newPoints = 0;
                                    }
                                }

                                points = newPoints;

                                if (listener != null) {
                                    listener.onPointsChanged(newPoints);
                                }

                                updateDisplay();
                                Toast.makeText(context, "تم الشراء بنجاح! ✨", Toast.LENGTH_SHORT).show();
                            }
                        }, 500);
                    }
                })
                .setNegativeButton("لا", null)
                .show();
    }

    /**
     * Reads from a separate preferences file, "room_prefs"; a missing key and a stored empty
     * string both lead to the fixed default label.
     */
    public String loadNickname() {
        SharedPreferences roomPrefs = context.getSharedPreferences("room_prefs", Context.MODE_PRIVATE);
        String nick = roomPrefs.getString("saved_nickname", "");
        if (nick.isEmpty()) return "اللقب الافتراضي";
        return nick;
    }

    public boolean isEffectPurchased(String effectId) {
        // When the key is missing, the fresh empty set makes the answer false; a null id also
        // gives false unless null itself was stored.
        Set<String> purchased = prefs.getStringSet("purchased_effects", new HashSet<>());
        return purchased.contains(effectId);
    }

    public void addPurchasedEffect(String effectId) {
        Set<String> purchased = prefs.getStringSet("purchased_effects", new HashSet<>());
        // Android requires that the set returned by getStringSet is not modified, so the change is
        // made on a copy; adding an id that is already present leaves the set as it was.
        Set<String> newSet = new HashSet<>(purchased);
        newSet.add(effectId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("purchased_effects", newSet);
        editor.apply();
    }
    public void removePurchasedEffect(String effectId) {
        Set<String> purchased = prefs.getStringSet("purchased_effects", new HashSet<>());
        // Removing an id that isn't in the set still writes the unchanged copy back, which is
        // harmless.
        Set<String> newSet = new HashSet<>(purchased);
        newSet.remove(effectId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("purchased_effects", newSet);
        editor.apply();
    }

    /**
     * "text", "image" and "nick" are mapped, as in the setter; any other type returns null.
     */
    public String getActiveEffectId(String effectType) {
        // A null effectType throws NullPointerException here, as it does in the setter and in
        // clearActiveEffect.
        String activeId = null;
        if (effectType.equals("text")) {
            activeId = prefs.getString("active_text_effect", null);
        } else if (effectType.equals("image")) {
            activeId = prefs.getString("active_image_effect", null);
        } else if (effectType.equals("nick")) {
            activeId = prefs.getString("active_nick_effect", null);
        }

        return activeId;
    }

    /**
     * There is one slot per type, so activating a second text effect overwrites the first one's
     * id; an unknown type writes nothing.
     */
    public void setActiveEffectId(String effectId, String effectType) {
        if (effectType.equals("text")) {
            prefs.edit().putString("active_text_effect", effectId).apply();
        } else if (effectType.equals("image")) {
            prefs.edit().putString("active_image_effect", effectId).apply();
        } else if (effectType.equals("nick")) {
            prefs.edit().putString("active_nick_effect", effectId).apply();
        }

    }
    /**
     * Removing the key makes later reads return null, so on the next rebuild no row of that type
     * matches and every one of them shows its activate button.
     */
    public void clearActiveEffect(String effectType) {
        if (effectType.equals("text")) {
            prefs.edit().remove("active_text_effect").apply();
        } else if (effectType.equals("image")) {
            prefs.edit().remove("active_image_effect").apply();
        } else if (effectType.equals("nick")) {
            prefs.edit().remove("active_nick_effect").apply();
        }

    }
}
