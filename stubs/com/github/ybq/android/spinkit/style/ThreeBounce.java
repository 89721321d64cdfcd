// Stand-in for Android-SpinKit's ThreeBounce style (not served): a row of three pulsing dots.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class ThreeBounce extends SpriteContainer {

    public ThreeBounce() {
        super(3, false);
    }
}
