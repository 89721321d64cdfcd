// Stand-in for an Android-SpinKit style (not served): a ring of twelve dots, like Circle.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class DotRing extends SpriteContainer {

    public DotRing() {
        super(12, true);
    }
}
