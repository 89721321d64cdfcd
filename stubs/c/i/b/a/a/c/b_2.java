// Stand-in for one Android-SpinKit style (not served; obfuscated name kept): Circle (a ring of twelve dots).
package c.i.b.a.a.c;

public class b_2 extends c.i.b.a.a.b.d_2 {

    public b_2() {
        super(12, true);
    }
}
