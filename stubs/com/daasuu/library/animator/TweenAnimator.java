// Stand-in for FPSAnimator's TweenAnimator and its Composer (not served); here it is also what
// DisplayObject.with(drawer) gives in place of the library's DisplayComposer, whose tween() starts the
// composer. On the composer, transform(x, y) places the object and end() gives it back.
package com.daasuu.library.animator;

import com.daasuu.library.DisplayObject;

public class TweenAnimator {

    private final DisplayObject target;

    public TweenAnimator(DisplayObject target) {
        this.target = target;
    }

    public Composer tween() {
        return new Composer(target);
    }

    public static class Composer {

        private final DisplayObject target;

        Composer(DisplayObject target) {
            this.target = target;
        }

        public Composer transform(float x, float y) {
            target.setPosition(x, y);
            return this;
        }

        public DisplayObject end() {
            return target;
        }
    }
}
