// Stand-in for Android-SpinKit's FadingCircle style (not served): a ring of eight dots.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class FadingCircle extends SpriteContainer {

    public FadingCircle() {
        super(8, true);
    }
}
