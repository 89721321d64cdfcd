/*
 * Shared, mutable static colour settings as ARGB ints. Any code can read or overwrite them, and
 * themeEnabled is a plain flag with no logic attached here.
 */
package org.nornevo.chatui;

import android.graphics.Color;

public class ThemeColors {

    public static int secondaryTextColor = Color.parseColor("#626262");

    public static boolean themeEnabled = true;

    // chats
    public static int chatBackgroundColor = 0xFFFFFFFF;
    /**
     * Both bubble colours use alpha 0xEE, so they are slightly translucent over the chat
     * background.
     */
    public static int ownBubbleColor = 0xEE999999;
    public static int otherBubbleColor = 0xEECCCCCC;

    public static int textColor = 0xFF000000;
    public static int hintColor = 0xFF666666;
    public static int linkColor = 0xFF2323AA;

    public static int offlineColor = 0xFF000000;
    public static int onlineColor = 0xFF000000;
    public static int dividerColor = 0xFF000000;
    public static int panelColor = 0xFFFFFFFF;

    public static int titleColor = Color.parseColor("#212121");

}
