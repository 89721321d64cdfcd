// Stand-in for one Android-SpinKit style (not served; obfuscated name kept): FadingCircle (a ring of eight dots).
package c.i.b.a.a.c;

public class c_2 extends c.i.b.a.a.b.d_2 {

    public c_2() {
        super(8, true);
    }
}
