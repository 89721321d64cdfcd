/*
 * Renders a list of profile effects into a LinearLayout as one inflated row each, and wires each
 * row's buy, activate, preview and reset buttons. Purchase and activation state lives in a private
 * SharedPreferences file: a string set of purchased effect ids, plus one active id for text and
 * one for image. Button handlers show confirmation dialogs and hand the actual operations to
 * CryptoUtils, passing this adapter. After buy, reset or repurchase they wait 500 ms, read a
 * cached points string, push it to the PointsListener and rebuild the list. Setting effects,
 * connection or points does not redraw by itself, so updateDisplay must be called afterwards.
 */
package org.nornevo.android.activities;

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
import org.nornevo.incoming.IncomingMessageListener;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Fields are public and the instance itself is passed to CryptoUtils calls, so those calls can
 * reach this state directly; nothing here is synchronized.
 */
public class SimpleEffectsAdapter {

    public Context context;
    public LinearLayout container;
    /**
     * Effects drawn by updateDisplay, in list order; a null or empty list leaves the container
     * blank.
     */
    public List<Effect> effects;
    /**
     * Balance compared against an effect's price before a purchase dialog opens; it is overwritten
     * after every delayed refresh, so an unparsable cached value sets it to 0.
     */
    public int points;
    /**
     * Receives the new balance after each delayed refresh; may stay null, and every call site
     * checks for that.
     */
    public PointsListener listener;

    /**
     * Keys used in this file are purchased_effects, active_text_effect, active_image_effect and
     * user_message.
     */
    public SharedPreferences prefs;
    public String userMessage;
    /**
     * When null, sendXMPPMessage and sendProfileMessageUpdate show a toast and stop, and
     * sendXMPPMessageNoToast returns silently; sendPointsUpdate passes it on unchecked.
     */
    public XMPPConnection xmppConnection;
    public String userJid;

    /**
     * Only stores references and opens the preferences file; nothing is drawn until updateDisplay
     * is called.
     */
    public SimpleEffectsAdapter(Context context, LinearLayout container,
                                List<Effect> effects, int points) {
        this.context = context;
        this.container = container;
        this.effects = effects;
        this.points = points;
        // MODE_PRIVATE keeps the file to this app, and its contents persist across restarts, so
        // purchases and active effects survive relaunch.
        this.prefs = context.getSharedPreferences("profile_effects_pref", Context.MODE_PRIVATE);
    }

    public void setPointsListener(PointsListener listener) {
        this.listener = listener;
    }

    /**
     * The message is kept in memory and also persisted; apply writes to disk asynchronously.
     */
    public void setUserMessage(String message) {
        this.userMessage = message;
        prefs.edit().putString("user_message", message).apply();
    }

    public void setXMPPConnection(XMPPConnection conn) {
        this.xmppConnection = conn;
    }

    public void setUserJid(String jid) {
        this.userJid = jid;
    }

    /**
     * Replaces the list without redrawing; call updateDisplay afterwards to show the change.
     */
    public void setEffects(List<Effect> effects) {
        this.effects = effects;
    }

    /**
     * Rebuilds every row from scratch, reading purchase and activation state from prefs each time,
     * so it is the single way the list reflects new state after any button action.
     */
    public void updateDisplay() {
        if (container == null) return;

        // Clearing first keeps repeated calls from stacking duplicate rows; it runs before the
        // empty check, so an empty list clears the screen.
        container.removeAllViews();
        if (effects == null || effects.isEmpty()) return;

        // Read once per rebuild; the click handlers capture these values, so a row reflects the
        // active effect at render time until the next rebuild.
        String savedTextEffect = prefs.getString("active_text_effect", null);
        String savedImageEffect = prefs.getString("active_image_effect", null);

        for (Effect effect : effects) {
            // Inflating with a null parent means the root's layout_ attributes from XML are not
            // applied to the row.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_profile_effect, null);
            if (itemView == null) continue;

            TextView nameText = itemView.findViewById(R.id.txt_effect_name);
            TextView priceText = itemView.findViewById(R.id.txt_effect_price);
            Button buyButton = itemView.findViewById(R.id.btn_effect_buy);
            Button activateButton = itemView.findViewById(R.id.btn_effect_activate);
            Button previewButton = itemView.findViewById(R.id.btn_effect_preview);
            Button resetButton = itemView.findViewById(R.id.btn_effect_reset);

            if (nameText != null) nameText.setText(effect.name);
            // Shows the numeric price followed by a points label.
            if (priceText != null) priceText.setText(effect.price + " نقطة");

            // Decides which behavior the buy and activate buttons get for this row.
            boolean isPurchased = isEffectPurchased(effect.id);

            // زر الشراء
            if (buyButton != null) {
                // For a bought effect the buy button becomes an undo: on confirmation the id is
                // dropped from purchased_effects, a points update is sent, and the list refreshes
                // after a delay.
                if (isPurchased) {
                    buyButton.setText("تم✓");

                    final Effect finalEffect3 = effect;

                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(context)
                                    .setTitle("إعادة تعيين التأثير")
                                    .setMessage("هل تريد إعادة تعيين " + finalEffect3.name + "؟\nسيتم إعادة تعيين الزر الى شراء.")
                                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String effectId = finalEffect3.id; // نحفظ الـ ID
                                            // Removing locally before the refresh means the redraw
                                            // shows this row as not bought regardless of any
                                            // server reply.
                                            removePurchasedEffect(effectId);

                                            sendPointsUpdate();

                                            // The refresh runs 500 ms later and reads whatever
                                            // cachedTitle holds then; nothing waits for a reply,
                                            // so an unchanged cache yields the old balance. The
                                            // no-argument Handler binds to the calling thread's
                                            // looper, here the UI thread.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Parsing example: "120" gives 120; null, "" or
                                                    // "12a" all give 0.
                                                    String cached = IncomingMessageListener.cachedTitle;
                                                    int newPoints = 0;
                                                    if (cached != null && !cached.equals("")) {
                                                        try {
                                                            newPoints = Integer.parseInt(cached);
                                                        } catch (NumberFormatException e) {
                                                            newPoints = 0;
                                                        }
                                                    }
                                                    // Order matters: update the balance, notify the
                                                    // listener, then redraw so the rebuilt rows use the
                                                    // new balance.
                                                    points = newPoints;
                                                    if (listener != null) {
                                                        listener.onPointsChanged(newPoints);
                                                    }
                                                    updateDisplay();
                                                    Toast.makeText(context, "تم إعادة تعيين الشراء بنجاح", Toast.LENGTH_SHORT).show();
                                                }
                                            }, 500);
                                        }
                                    })
                                    .setNegativeButton("لا", null)
                                    .show();
                        }
                    });
                } else {
                    buyButton.setEnabled(true);
                    buyButton.setText("شراء");

                    final boolean finalIsPurchased1 = isPurchased;
                    final Effect finalEffect4 = effect;

                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (finalIsPurchased1) {
                                Toast.makeText(context, "التأثير مشترى بالفعل", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Local balance check only: with 50 points and price 100 a toast shows
                            // and no dialog opens; a balance equal to the price is allowed.
                            if (points < finalEffect4.price) {
                                Toast.makeText(context, "نقاط غير كافية!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle("تأكيد الشراء")
                                    .setMessage("هل تريد شراء " + finalEffect4.name + " بـ " + finalEffect4.price + " نقطة؟")
                                    .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This handler does not add the id to
                                            // purchased_effects; the redraw shows the row as
                                            // bought only if that set has been updated by the time
                                            // the delayed refresh runs.
                                            CryptoUtils.executePurchase(SimpleEffectsAdapter.this, finalEffect4);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String cached = IncomingMessageListener.cachedTitle;
                                                    int newPoints = 0;
                                                    if (cached != null && !cached.equals("")) {
                                                        try {
                                                            newPoints = Integer.parseInt(cached);
                                                        } catch (NumberFormatException e) {
                                                            newPoints = 0;
                                                        }
                                                    }

                                                    points = newPoints;
                                                    if (listener != null) listener.onPointsChanged(newPoints);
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

                // زر التفعيل
                if (activateButton != null) {
                    // محتاج المتغيرات كـ final أيضاً
                    final boolean finalIsPurchased = isPurchased;
                    // Captured copies so the anonymous listeners can use them.
                    final String finalSavedTextEffect = savedTextEffect;
                    final String finalSavedImageEffect = savedImageEffect;
                    final Effect finalEffect5 = effect;

                    // Only bought effects get a working activate button; otherwise it is shown
                    // disabled.
                    if (finalIsPurchased) {
                        activateButton.setEnabled(true);

                        // A type of "text" is checked against the active text id; every other
                        // type, including "image", falls to the image slot. A null type would
                        // throw here.
                        if (effect.type.equals("text")) {
                            // When nothing is saved the stored id is null, and equals returns
                            // false, so the button offers activation.
                            if (effect.id.equals(finalSavedTextEffect)) {
                                activateButton.setText("✅");
                                activateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AlertDialog.Builder(context)
                                                .setTitle("إلغاء التفعيل")
                                                .setMessage("هل تريد إلغاء تفعيل " + finalEffect5.name + "؟")
                                                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Deactivation sends a message, clears the whole
                                                        // slot for this type, then redraws so the check mark
                                                        // disappears.
                                                        sendDeactivateMessage(finalEffect5);
                                                        clearActiveEffect(finalEffect5.type);
                                                        updateDisplay();
                                                        Toast.makeText(context, "تم إلغاء التفعيل بنجاح", Toast.LENGTH_SHORT).show();
                                                    }
                                                })
                                                .setNegativeButton("إلغاء", null)
                                                .show();
                                    }
                                });
                            } else {
                                activateButton.setText("تفعيل");
                                activateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!finalIsPurchased) {
                                            Toast.makeText(context, "يجب شراء التأثير أولاً", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Activation is delegated and nothing is redrawn here, so
                                        // the check mark shows only after the active id is stored
                                        // and updateDisplay runs again.
                                        CryptoUtils.executeActivateMessage(SimpleEffectsAdapter.this, finalEffect5);
                                        Toast.makeText(context, "✅ تم تفعيل " + finalEffect5.name, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // Same flow as the text branch, but compared against the image slot.
                            if (effect.id.equals(finalSavedImageEffect)) {
                                activateButton.setText("✅");
                                activateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AlertDialog.Builder(context)
                                                .setTitle("إلغاء التفعيل")
                                                .setMessage("هل تريد إلغاء تفعيل " + finalEffect5.name + "؟")
                                                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        sendDeactivateMessage(finalEffect5);
                                                        clearActiveEffect(finalEffect5.type);
                                                        updateDisplay();

                                                        Toast.makeText(context, "تم إلغاء التفعيل بنجاح", Toast.LENGTH_SHORT).show();
                                                    }
                                                })
                                                .setNegativeButton("إلغاء", null)
                                                .show();
                                    }
                                });
                            } else {
                                activateButton.setText("تفعيل");
                                activateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!finalIsPurchased) {
                                            Toast.makeText(context, "يجب شراء التأثير أولاً", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        CryptoUtils.executeActivateMessage(SimpleEffectsAdapter.this, finalEffect5);
                                        Toast.makeText(context, "✅ تم تفعيل " + finalEffect5.name, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Tapping a disabled button does nothing, so unbought effects cannot be
                        // activated from the list.
                        activateButton.setEnabled(false);
                        activateButton.setText("تفعيل");
                    }
                }
            }

            // زر المعاينة
            if (previewButton != null) {
                final Effect previewEffect = effect;

                previewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Preview is available for every effect, bought or not.
                        CryptoUtils.executeOnClick(SimpleEffectsAdapter.this, previewEffect);
                    }
                });
            }

            // زر إعادة الشراء
            if (resetButton != null) {
                // Repurchase is offered on every row, whatever its purchase state.
                final Effect finalEffect6 = effect;

                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(context)
                                .setTitle("إعادة الشراء")
                                .setMessage("هل تريد إعادة شراء " + finalEffect6.name + " مرة أخرى؟")
                                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After delegating the repurchase, the same delayed
                                        // balance refresh and redraw used by buy and reset follow.
                                        CryptoUtils.executeRepurchase(SimpleEffectsAdapter.this, finalEffect6);

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                String cached = IncomingMessageListener.cachedTitle;
                                                int newPoints = 0;
                                                if (cached != null && !cached.equals("")) {
                                                    try { newPoints = Integer.parseInt(cached); } catch (NumberFormatException e) { newPoints = 0; }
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
            // Added only after all listeners are wired, so each row appears fully set up.
            container.addView(itemView);
        }
    }

    /**
     * Edits a copy because the set returned by getStringSet must not be changed in place; adding
     * an id already present leaves the set unchanged.
     */
    public void addPurchasedEffect(String effectId) {
        Set<String> purchased = prefs.getStringSet("purchased_effects", new HashSet<String>());
        Set<String> newPurchased = new HashSet<>(purchased);
        newPurchased.add(effectId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("purchased_effects", newPurchased);
        editor.apply();
    }

    /**
     * A missing key yields an empty set, so nothing counts as bought on first run.
     */
    public boolean isEffectPurchased(String effectId) {
        Set<String> purchased = prefs.getStringSet("purchased_effects", new HashSet<String>());
        return purchased.contains(effectId);
    }

    /**
     * Confirms with the name and price, then sends them, with the price converted to a string,
     * through sendXMPPMessage, which enforces the connection check.
     */
    public void showPurchaseDialog(final Effect effect) {
        new AlertDialog.Builder(context)
                .setTitle("تأكيد الشراء")
                .setMessage("هل تريد شراء " + effect.name + " بـ " + effect.price + " نقطة؟")
                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendXMPPMessage(effect.name, String.valueOf(effect.price), effect.type, effect.id);
                    }
                })
                .setNegativeButton("لا", null)
                .show();
    }

    /**
     * Sends no toast and performs no null check of its own before delegating.
     */
    public void sendPointsUpdate() {
        CryptoUtils.executeSendPointsUpdate(xmppConnection);
    }

    /**
     * The success toast shows right after the call is handed off, not after any reply.
     */
    public void sendProfileMessageUpdate(String title) {
        if (xmppConnection == null) {
            Toast.makeText(context, "لا يوجد اتصال", Toast.LENGTH_SHORT).show();
            return;
        }
        CryptoUtils.executeSendProfileMessage(this, title);
        Toast.makeText(context, "تم تحديث رسالة البروفايل ✅", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the balance and redraws, so buy checks use the new value immediately.
     */
    public void updatePoints(int newPoints) {
        this.points = newPoints;
        updateDisplay();
    }

    /**
     * The processing toast appears immediately after delegating, before any outcome is known.
     */
    public void sendXMPPMessage(String productName, String price, String type, String effectId) {
        if (xmppConnection == null) {
            Toast.makeText(context, "لا يوجد اتصال", Toast.LENGTH_SHORT).show();
            return;
        }
        CryptoUtils.executeSendXMPPMessage(this, productName, price, type);
        Toast.makeText(context, "جاري المعالجة", Toast.LENGTH_SHORT).show();
    }

    /**
     * Parameter order differs from sendXMPPMessage: type, then effectId, then price.
     */
    public void sendXMPPMessageNoToast(String productName, String type, String effectId, String price) {
        if (xmppConnection == null) {
            return;
        }
        CryptoUtils.executeSendXMPPMessageNoToast(this, productName, type, effectId, price);
    }

    /**
     * Only "text" and "image" map to a stored slot; other types return null, and a null type
     * throws.
     */
    public String getActiveEffectId(String type) {
        if (type.equals("text")) {
            return prefs.getString("active_text_effect", null);
        } else if (type.equals("image")) {
            return prefs.getString("active_image_effect", null);
        }
        return null;
    }

    /**
     * Unknown types are silently ignored; setting a slot replaces any previous active effect of
     * that type.
     */
    public void setActiveEffectId(String effectId, String type) {
        if (type.equals("text")) {
            prefs.edit().putString("active_text_effect", effectId).apply();
        } else if (type.equals("image")) {
            prefs.edit().putString("active_image_effect", effectId).apply();
        }
    }

    /**
     * Removes the key rather than storing null, so getActiveEffectId returns null afterwards.
     */
    public void clearActiveEffect(String type) {
        if (type.equals("text")) {
            prefs.edit().remove("active_text_effect").apply();
        } else if (type.equals("image")) {
            prefs.edit().remove("active_image_effect").apply();
        }
    }

    /**
     * Only delegates; the caller clears the active slot and redraws.
     */
    public void sendDeactivateMessage(final Effect effect) {
        CryptoUtils.executeSendDeactivateMessage(this, effect);
    }

    /**
     * Mirror of addPurchasedEffect: a copy is edited and written back; removing an absent id still
     * rewrites the same set.
     */
    public void removePurchasedEffect(String effectId) {
        Set<String> purchased = prefs.getStringSet("purchased_effects", new HashSet<String>());
        Set<String> newPurchased = new HashSet<>(purchased);
        newPurchased.remove(effectId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("purchased_effects", newPurchased);
        editor.apply();
    }

}
