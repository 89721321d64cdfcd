// Stand-in for one Android-SpinKit style (not served; obfuscated name kept): ThreeBounce (a row of three pulsing dots).
package c.i.b.a.a.c;

public class a_2 extends c.i.b.a.a.b.d_2 {

    public a_2() {
        super(3, false);
    }
}
