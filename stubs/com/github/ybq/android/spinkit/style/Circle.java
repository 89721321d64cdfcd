// Stand-in for Android-SpinKit's Circle style (not served): a ring of twelve dots.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class Circle extends SpriteContainer {

    public Circle() {
        super(12, true);
    }
}
