// Stand-in for one Android-SpinKit style (not served; obfuscated name kept): ThreeBounce-like row of dots.
package c.i.b.a.a.c;

public class d_2 extends c.i.b.a.a.b.d_2 {

    public d_2() {
        super(3, false);
    }
}
