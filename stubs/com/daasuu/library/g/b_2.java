// Stand-in for FPSAnimator's DisplayComposer and its TweenAnimator.Composer (not served; obfuscated
// names kept): b() = tween(); on the tween, a(x, y) = transform (place the object), a() = end.
package com.daasuu.library.g;

import com.daasuu.library.e_2;

public class b_2 {

    private final e_2 target;

    public b_2(e_2 target) {
        this.target = target;
    }

    /** tween */
    public b_3 b() {
        return new b_3(target);
    }

    public static class b_3 {

        private final e_2 target;

        b_3(e_2 target) {
            this.target = target;
        }

        /** transform */
        public b_3 a(float x, float y) {
            target.setPosition(x, y);
            return this;
        }

        /** end: the composed display object */
        public e_2 a() {
            return target;
        }
    }
}
