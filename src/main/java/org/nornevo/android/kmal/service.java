/*
 * Each time the screen resumes, it shows the balance cached in IncomingMessageListener.cachedTitle
 * at once and then asks the server for a fresh one. While the screen is showing, every event 78
 * redraws the balance from that same cache. The Buy button goes through PointsBilling with this
 * activity as the result listener. Each of the other four buttons only opens its shop screen.
 */
package org.nornevo.android.kmal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import billing.PointsBilling;

import org.nornevo.R;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.android.utils.CryptoUtils;
import org.nornevo.android.activities.ProfileEffectsActivity;
import org.nornevo.android.room.nawrsimage.showimageactivete;
import org.nornevo.android.rooms.RoomEffectsActivity;
import org.nornevo.incoming.IncomingMessageListener;

/**
 * The points screen: shows the balance the server last reported and asks it again (its answer is event 78),
 * buys points through the store's billing, and leads to the four shops that spend points.
 */
public class service extends Activity implements View.OnClickListener, PointsBilling.Listener, ChatEventListener {

    private TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points);
        balanceView = (TextView) findViewById(R.id.points_balance);
        int[] buttons = {R.id.points_buy, R.id.shop_colors, R.id.shop_images, R.id.shop_profile_effects,
                R.id.shop_room_effects};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The number comes from the value last stored in IncomingMessageListener.cachedTitle, so a
        // stale balance is shown until the server answers.
        balanceView.setText(getString(R.string.points_balance, IncomingMessageListener.cachedTitle));
        // Registering before the request on the next line means the answer cannot be dispatched
        // while nothing is listening.
        AppRegistry.eventDispatcher.addListener(this, 78);
        CryptoUtils.executeSendPointsUpdate(MelodyService.getInstance().getConnection(MelodyService.currentAccount));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the registration stops event 78 from touching a paused screen; onResume adds it
        // again each time.
        AppRegistry.eventDispatcher.removeListener(this);
    }

    @Override
    public void onEvent(int id, String name, Bundle params, ChatDetailsInfo item) {
        // Only id 78 is registered, but the listener interface delivers any id, so other ids are
        // ignored here.
        if (id == 78) {
            balanceView.setText(getString(R.string.points_balance, IncomingMessageListener.cachedTitle));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.points_buy) {
            // Because this activity is passed as the listener, the purchase outcome comes back in
            // onPurchaseResult.
            PointsBilling.purchase(this, "points", this);
        } else if (id == R.id.shop_colors) {
            startActivity(new Intent(this, GoogleAdscolor.class));
        } else if (id == R.id.shop_images) {
            startActivity(new Intent(this, showimageactivete.class));
        } else if (id == R.id.shop_profile_effects) {
            startActivity(new Intent(this, ProfileEffectsActivity.class));
        } else if (id == R.id.shop_room_effects) {
            startActivity(new Intent(this, RoomEffectsActivity.class));
        }
    }

    @Override
    public void onPurchaseResult(String product, boolean paid) {
        if (!paid) {
            Toast.makeText(this, R.string.points_not_paid, Toast.LENGTH_LONG).show();
            return;
        }
        // A paid purchase reports RESULT_OK to the screen that started this one for a result; this
        // screen stays open and keeps showing the cached balance.
        setResult(RESULT_OK);
    }
}
