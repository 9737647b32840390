// Stand-in for the Kotlin runtime's unit value (kotlin.Unit), under the short name the decompiled
// code uses.
package y1;

public final class h_2 {
    public static final h_2 a = new h_2();

    private h_2() {
    }
}
