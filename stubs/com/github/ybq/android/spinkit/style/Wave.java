// Stand-in for Android-SpinKit's Wave style (not served): a row of five pulsing dots.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class Wave extends SpriteContainer {

    public Wave() {
        super(5, false);
    }
}
