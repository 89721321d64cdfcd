// Stand-in for an Android-SpinKit style (not served): a row of three pulsing dots, like ThreeBounce.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class DotRow extends SpriteContainer {

    public DotRow() {
        super(3, false);
    }
}
