/*
 * Checks that activating an effect in the room effects shop makes its confetti view paint
 * something for a while and then clear. The helper centre renders the laid-out view into an
 * offscreen bitmap and reads the middle pixel, which the test compares with 0 before, during and
 * after the burst. Native graphics mode is what makes that drawing produce real pixels.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.rooms.RoomEffectsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The room effects shop celebrates an activated effect with a confetti burst that stays on screen a while. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfettiViewTest {

    static int centre(ConfettiView v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // A fresh ARGB_8888 bitmap starts with every pixel 0, so the result stays 0 unless the
        // view paints over its centre.
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    @Test
    public void activatedEffectBurstsForMoreThanAFrame() throws Exception {
        TestAccounts.signIn(TestAccounts.register("conf"));
        Intent shop = new Intent().putExtra("room_jid", "r@conference.chatserver.example");
        RoomEffectsActivity activity = Robolectric.buildActivity(RoomEffectsActivity.class, shop).setup().get();
        ConfettiView confetti = activity.findViewById(R.id.confetti_view_room);
        // createBitmap throws for a zero width, so the view must be laid out before centre is
        // called.
        assertTrue(confetti.getWidth() > 0);
        assertEquals(0, centre(confetti));
        activity.onEffectActivated("gold", "r@conference.chatserver.example");
        TestAccounts.idle(500);
        assertNotEquals(0, centre(confetti));
        // Another two seconds, 2.5 s after activation in all, and the burst must have ended,
        // leaving the centre transparent again.
        TestAccounts.idle(2000);
        assertEquals(0, centre(confetti));
    }
}
