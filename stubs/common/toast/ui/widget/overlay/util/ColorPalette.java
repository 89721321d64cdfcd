// Stand-in for SuperToasts' PaletteUtils (com.github.johnpersano:supertoasts 2.0, not served):
// turns a material palette hex code such as "F44336" into a colour int.
package common.toast.ui.widget.overlay.util;

import android.graphics.Color;

public class ColorPalette {

    public static int fromHex(String hex) {
        return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    }
}
