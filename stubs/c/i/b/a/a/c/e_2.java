// Stand-in for one Android-SpinKit style (not served; obfuscated name kept): Circle-like ring of dots.
package c.i.b.a.a.c;

public class e_2 extends c.i.b.a.a.b.d_2 {

    public e_2() {
        super(12, true);
    }
}
