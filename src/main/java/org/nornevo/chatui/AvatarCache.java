package org.nornevo.chatui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Hashtable;

import org.jivesoftware.smack.packet.Presence;

/**
 * Avatars by JID, plus small round status icons drawn once and shared.
 */
public class AvatarCache extends Hashtable<String, Bitmap> {

    private static final int SIZE = 24;
    /**
     * Keyed by ARGB colour, so getDenyIcon and the busy icon return the same red bitmap. The
     * bitmaps are shared, so callers must not change or recycle them.
     */
    private final Hashtable<Integer, Bitmap> icons = new Hashtable<Integer, Bitmap>();

    public Bitmap getAllowIcon() {
        return icon(0xFF4CAF50);
    }

    public Bitmap getDenyIcon() {
        return icon(0xFFF44336);
    }

    /**
     * Green when available or free to chat, amber when away, orange when extended away, red when
     * busy, grey when offline.
     */
    public Bitmap getStatusIcon(Presence presence) {
        // A null or unavailable presence is grey before its mode is read.
        if (presence == null || !presence.isAvailable()) {
            return icon(0xFF9E9E9E);
        }
        Presence.Mode mode = presence.getMode();
        if (mode == Presence.Mode.away) {
            return icon(0xFFFFC107);
        } else if (mode == Presence.Mode.xa) {
            return icon(0xFFFF9800);
        } else if (mode == Presence.Mode.dnd) {
            return icon(0xFFF44336);
        }
        // Available, free to chat or no mode at all falls through to green.
        return icon(0xFF4CAF50);
    }

    private Bitmap icon(int color) {
        Bitmap bitmap = icons.get(color);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            // Centre 12,12 and radius 24/2 − 1 = 11 px, so the anti-aliased edge stays inside the
            // 24×24 bitmap.
            new Canvas(bitmap).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f - 1, paint);
            icons.put(color, bitmap);
        }
        return bitmap;
    }
}
