// Stand-in for one Android-SpinKit style (not served; obfuscated name kept): Wave-like row of five dots.
package c.i.b.a.a.c;

public class f_2 extends c.i.b.a.a.b.d_2 {

    public f_2() {
        super(5, false);
    }
}
